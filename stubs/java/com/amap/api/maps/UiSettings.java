/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. The map's on-screen controls; this stand-in's renderer draws no controls, so the settings
 * are taken and not used.
 */
package com.amap.api.maps;

public class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
