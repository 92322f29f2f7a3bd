/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (play-services-maps), which cannot work
 * here without Google Play services.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either a target and zoom, or bounds to fit.
 */
public final class CameraUpdate {
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(final LatLng latLng, final float zoom, final LatLngBounds bounds, final int padding) {
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera this update leads to, from the map's current projection (bounds need its size).
     */
    CameraPosition apply(final Projection projection) {
        return bounds == null ? new CameraPosition(latLng, zoom) : projection.fit(bounds, padding);
    }
}
