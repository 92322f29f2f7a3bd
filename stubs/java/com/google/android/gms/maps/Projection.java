/*
 * Stand-in for com.google.android.gms.maps.Projection (play-services-maps), which cannot work here
 * without Google Play services. A Web-Mercator projection of one camera onto the map view's size.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps between coordinates and view pixels for the camera it was made with. At zoom z the world
 * is 256 dp times 2^z wide, as in the real map.
 */
public final class Projection {
    private static final float TILE_DP = 256F;

    private final CameraPosition camera;
    private final int width, height;
    private final float density;

    Projection(final CameraPosition camera, final int width, final int height, final float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(final LatLng location) {
        final double size = worldSize(camera.zoom);
        // The longitude difference is wrapped so a point across the 180° meridian lands nearby.
        final double deltaLongitude = ((location.longitude - camera.target.longitude) % 360 + 540) % 360 - 180;
        final double x = width / 2D + deltaLongitude / 360 * size;
        final double y = height / 2D + (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * size;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(final Point point) {
        final double size = worldSize(camera.zoom);
        final double longitude = camera.target.longitude + (point.x - width / 2D) / size * 360;
        final double y = mercatorY(camera.target.latitude) + (point.y - height / 2D) / size;
        return new LatLng(latitude(y), wrapLongitude(longitude));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }

    /**
     * The camera that shows the bounds as large as the view allows with padding pixels free on each
     * side.
     */
    CameraPosition fit(final LatLngBounds bounds, final int padding) {
        final double spanX = ((bounds.northeast.longitude - bounds.southwest.longitude) % 360 + 360) % 360 / 360;
        final double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        final double scale = Math.min((width - 2D * padding) / spanX, (height - 2D * padding) / spanY) / (TILE_DP * density);
        final double centerLongitude = bounds.southwest.longitude + spanX * 180;
        final double centerY = (mercatorY(bounds.southwest.latitude) + mercatorY(bounds.northeast.latitude)) / 2;
        return new CameraPosition(new LatLng(latitude(centerY), wrapLongitude(centerLongitude)), (float) (Math.log(scale) / Math.log(2)));
    }

    private double worldSize(final float zoom) {
        return TILE_DP * density * Math.pow(2, zoom);
    }

    /**
     * Mercator y of a latitude as a share of the world's height, 0 at the top and 1 at the bottom.
     */
    private static double mercatorY(final double latitude) {
        final double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double wrapLongitude(final double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    private static double latitude(final double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - mercatorY) * 2 * Math.PI)) - Math.PI / 2);
    }
}
