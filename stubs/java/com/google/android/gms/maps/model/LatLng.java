/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

/**
 * A point on the earth in degrees. Equal when both coordinates are equal.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(final double latitude, final double longitude) {
        // Kept as given; the real one clamps and wraps.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
