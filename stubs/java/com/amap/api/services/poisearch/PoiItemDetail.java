/*
 * Stand-in for the old AMap maps/location/search API, which no registry serves: only the members
 * this app calls. The details of one place; the stand-in search never produces any.
 */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
    private PoiItemDetail() {
    }
}
