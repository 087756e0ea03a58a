/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. A marker or location icon: a bitmap, or a drawable resource id.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;
    final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        this.bitmap = bitmap;
        this.resId = resId;
    }
}
