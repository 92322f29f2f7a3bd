/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions (play-services-maps), which cannot work here without Google Play services.
 * Only android-maps-utils' collections link to it (they pass it to GoogleMap.addPolygon).
 */
package com.google.android.gms.maps.model;

/**
 * The first state of a polygon; the stand-in map draws none, so it holds nothing.
 */
public final class PolygonOptions {
}
