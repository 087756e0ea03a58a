/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. A position fix, as the stand-in location client reports it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(String provider) {
        super(provider);
    }
}
