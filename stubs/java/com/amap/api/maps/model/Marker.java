/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. A marker on an AMap. The constructor and the getters serve the stand-in's own AMap and
 * MapView, which live in another package.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private final MarkerOptions options;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public Bitmap getIcon() {
        return options.icon == null ? null : options.icon.bitmap;
    }

    public void setPosition(LatLng position) {
        options.position = position;
        map.refresh();
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
