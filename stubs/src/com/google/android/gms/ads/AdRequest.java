/*
 * Stand-in for a Google Mobile Ads request; the ad service cannot be had here.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
