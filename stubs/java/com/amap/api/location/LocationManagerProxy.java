/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. A location client on a device without a positioning service: requests are taken and no
 * fix is ever reported.
 */
package com.amap.api.location;

import android.content.Context;

public class LocationManagerProxy {
    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    public void setGpsEnable(boolean enable) {
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
    }

    public void removeUpdates(AMapLocationListener listener) {
    }

    public void destory() {
    }
}
