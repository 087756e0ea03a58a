/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
