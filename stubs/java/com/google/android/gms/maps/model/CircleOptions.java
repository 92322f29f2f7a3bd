/*
 * Stand-in for com.google.android.gms.maps.model.CircleOptions (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

/**
 * The first state of a circle; the radius is in metres.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xFF000000;
    float strokeWidth = 10F;

    public CircleOptions center(final LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(final double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(final int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(final float width) {
        strokeWidth = width;
        return this;
    }
}
