/*
 * Stand-in for com.google.android.gms.maps.model.LatLngBounds (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

/**
 * A box between two corners. When the southwest longitude is greater than the northeast one the
 * box crosses the 180° meridian.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(final LatLng southwest, final LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(final LatLng point) {
        final boolean inLatitude = point.latitude >= southwest.latitude && point.latitude <= northeast.latitude;
        return inLatitude && (southwest.longitude <= northeast.longitude
                ? point.longitude >= southwest.longitude && point.longitude <= northeast.longitude
                : point.longitude >= southwest.longitude || point.longitude <= northeast.longitude);
    }

    /**
     * Collects points and builds the smallest box (not crossing the 180° meridian) holding them.
     */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, west = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(final LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            // With no points included this gives infinite corners; the real builder throws
            // IllegalStateException.
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
