package com.google.android.gms.ads;

/** Stand-in for the ads SDK's request (stubs/, see README). */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
