package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the ads SDK's full-screen ad (stubs/, see README): it is never loaded, so it never shows. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false, unlike the SDK after loading.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
