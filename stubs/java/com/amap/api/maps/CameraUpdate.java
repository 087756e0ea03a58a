/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. A camera move: a new centre, and a new zoom when zoom is not negative.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
