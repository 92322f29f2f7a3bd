/*
 * Stand-in for com.google.android.gms.maps.model.VisibleRegion (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

/**
 * The part of the earth the map view shows.
 */
public final class VisibleRegion {
    /**
     * Only the bounds; the library also has four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(final LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
