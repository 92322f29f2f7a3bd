/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

/**
 * The first state of a marker. The anchor defaults to the bottom centre of the image.
 */
public final class MarkerOptions {
    LatLng position;
    float anchorU = 0.5F, anchorV = 1F;
    boolean visible = true;
    /**
     * Null draws nothing here; the library draws its default pin.
     */
    BitmapDescriptor icon;
    String title, snippet;

    public MarkerOptions position(final LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(final float u, final float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions visible(final boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions icon(final BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions title(final String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(final String snippet) {
        this.snippet = snippet;
        return this;
    }
}
