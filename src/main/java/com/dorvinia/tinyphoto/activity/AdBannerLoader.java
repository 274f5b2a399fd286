/*
 * Builds a new banner view for the given activity, starts its ad request and adds it to the
 * container, clearing the container first when asked.
 */
package com.dorvinia.tinyphoto.activity;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads a banner ad into a container.
 */
public class AdBannerLoader {

    /**
     * Adds a new AdView with a loaded request to the container. When replace is true, views
     * already in the container are removed first.
     */
    public void loadBanner(Activity activity, FrameLayout container, boolean replace) {
        // Without replace, each call adds another AdView next to any earlier ones.
        if (replace) {
            container.removeAllViews();
        }
        AdView adView = new AdView(activity);
        adView.loadAd(new AdRequest.Builder().build());
        container.addView(adView);
    }
}
