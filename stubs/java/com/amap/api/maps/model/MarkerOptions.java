/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. What a new marker looks like and where it stands.
 */
package com.amap.api.maps.model;

public class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Markers here are always drawn flat on the map. */
    public MarkerOptions setFlat(boolean flat) {
        return this;
    }
}
