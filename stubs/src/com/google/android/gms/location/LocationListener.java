/*
 * Stand-in for the fused location listener of Google Play services.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
