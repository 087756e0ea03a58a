/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. A location client on a device standing still: each request is answered once, on the main
 * thread, with the device's position, "latitude,longitude" from the system property amap.location
 * (by default a point in Shanghai); a device that does not move reports nothing more.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationManagerProxy {
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /** The device's position. */
    private static AMapLocation fix() {
        String[] at = System.getProperty("amap.location", "31.2304,121.4737").split(",");
        AMapLocation location = new AMapLocation("lbs");
        location.setLatitude(Double.parseDouble(at[0].trim()));
        location.setLongitude(Double.parseDouble(at[1].trim()));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public void setGpsEnable(boolean enable) {
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        report(listener);
    }

    public void requestLocationData(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        report(listener);
    }

    private void report(final AMapLocationListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.remove(listener)) {
                    listener.onLocationChanged(fix());
                }
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void destory() {
        listeners.clear();
    }
}
