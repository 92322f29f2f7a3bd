/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

/**
 * Where the camera looks and how far it is zoomed in.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(final LatLng target, final float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
