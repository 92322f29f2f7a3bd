/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps), which cannot
 * work here without Google Play services; its updates are applied by the stand-in GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Builds camera moves.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /**
     * Fits the bounds into the map view, keeping padding pixels free on each side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(null, 0F, bounds, padding);
    }
}
