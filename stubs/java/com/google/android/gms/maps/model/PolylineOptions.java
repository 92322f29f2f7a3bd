/*
 * Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps), which cannot work here without Google Play services.
 * Only android-maps-utils' collections link to it (they pass it to GoogleMap.addPolyline).
 */
package com.google.android.gms.maps.model;

/**
 * The first state of a polyline; the stand-in map draws none, so it holds nothing.
 */
public final class PolylineOptions {
}
