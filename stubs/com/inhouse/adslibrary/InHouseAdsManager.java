package com.inhouse.adslibrary;

import android.content.Context;

/** Stand-in for the in-house ads library (stubs/, see README): it keeps one instance and shows no ad. */
public class InHouseAdsManager {
    private static InHouseAdsManager instance;

    public InHouseAdsManager(Context context, String packageName, String developerName) {
        instance = this;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public static void requestAd(Context context, String packageName, String developerName) {
    }
}
