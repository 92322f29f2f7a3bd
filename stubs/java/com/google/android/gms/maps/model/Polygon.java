/*
 * Stand-in for com.google.android.gms.maps.model.Polygon (play-services-maps), which cannot work here without Google Play services.
 * Only android-maps-utils' collections link to it; the app adds none and the stand-in map draws
 * none.
 */
package com.google.android.gms.maps.model;

/**
 * A polygon that is never drawn, so there is nothing to hide or take off the map.
 */
public final class Polygon {
    public void setVisible(final boolean visible) {
    }

    public void remove() {
    }
}
