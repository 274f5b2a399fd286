package com.google.android.gms.ads;

/** Stand-in for the ads SDK's listener (stubs/, see README); the stand-in never calls it. */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
