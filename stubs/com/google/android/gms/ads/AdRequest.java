// Stand-in for the ad service's request class, which can't be had here: only what Ads calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
