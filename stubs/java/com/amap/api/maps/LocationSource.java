/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. Where the map gets the device's position from.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
