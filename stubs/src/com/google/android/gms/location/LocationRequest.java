/*
 * Stand-in for a fused location request of Google Play services.
 */
package com.google.android.gms.location;

public class LocationRequest {

    long interval = 60 * 60 * 1000;
    float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
