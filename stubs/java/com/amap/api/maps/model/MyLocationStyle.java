/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. The look of the my-location dot; this stand-in's renderer draws no such dot, so the style
 * is taken and not used.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }
}
