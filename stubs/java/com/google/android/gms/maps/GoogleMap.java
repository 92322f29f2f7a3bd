/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps). The real map draws
 * nothing and is never handed out without Google Play services on the device, so this one keeps
 * its markers, circles, camera and listeners itself, is drawn by the stand-in MapView and calls the
 * listeners on camera moves and marker taps. Its members are those the app and
 * android-maps-utils 2.2.0 (clustering, collections) call, with the real signatures.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by one MapView. All calls come on the main thread, as with the real map.
 */
public class GoogleMap {
    private static final float MIN_ZOOM = 2F, MAX_ZOOM = 21F;

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(final MapView mapView) {
        this.mapView = mapView;
    }

    public final Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(options, markers, mapView);
        markers.add(marker);
        mapView.postInvalidate();
        return marker;
    }

    public final Circle addCircle(final CircleOptions options) {
        final Circle circle = new Circle(options, circles, mapView);
        circles.add(circle);
        mapView.postInvalidate();
        return circle;
    }

    /**
     * Linked by android-maps-utils' GroundOverlayManager only; the stand-in draws no overlays.
     */
    public final GroundOverlay addGroundOverlay(final GroundOverlayOptions options) {
        return new GroundOverlay();
    }

    /**
     * Linked by android-maps-utils' PolygonManager only; the stand-in draws no polygons.
     */
    public final Polygon addPolygon(final PolygonOptions options) {
        return new Polygon();
    }

    /**
     * Linked by android-maps-utils' PolylineManager only; the stand-in draws no polylines.
     */
    public final Polyline addPolyline(final PolylineOptions options) {
        return new Polyline();
    }

    public final void animateCamera(final CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Moves the camera at once; the move and idle listeners and the callback run afterwards on the
     * main thread, as they would at the end of the real animation.
     */
    public final void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
        // Bounds on a view that is not yet laid out give a NaN or the minimum zoom here, with no
        // exception; the real map throws IllegalStateException.
        final CameraPosition target = update.apply(getProjection());
        cameraPosition = new CameraPosition(target.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, target.zoom)));
        mapView.postInvalidate();
        handler.post(() -> {
            if (onCameraMoveListener != null) {
                onCameraMoveListener.onCameraMove();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final float getMaxZoomLevel() {
        // Always 21 here, while the real map's maximum depends on the map type and the place the
        // camera shows.
        return MAX_ZOOM;
    }

    /**
     * A projection of the current camera onto the view's current size.
     */
    public final Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight(), mapView.getResources().getDisplayMetrics().density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setOnCameraMoveListener(final OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public final void setOnCameraIdleListener(final OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The stand-in shows no info windows, so this listener is never called.
     */
    public final void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
    }

    /**
     * The stand-in shows no info windows, so this listener is never called.
     */
    public final void setOnInfoWindowLongClickListener(final OnInfoWindowLongClickListener listener) {
    }

    /**
     * The stand-in shows no info windows, so the adapter is never asked for one.
     */
    public final void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
    }

    /**
     * Markers cannot be dragged on the stand-in, so this listener is never called.
     */
    public final void setOnMarkerDragListener(final OnMarkerDragListener listener) {
    }

    /**
     * Circles take no taps on the stand-in, so this listener is never called.
     */
    public final void setOnCircleClickListener(final OnCircleClickListener listener) {
    }

    /**
     * The stand-in draws no ground overlays, so this listener is never called.
     */
    public final void setOnGroundOverlayClickListener(final OnGroundOverlayClickListener listener) {
    }

    /**
     * The stand-in draws no polygons, so this listener is never called.
     */
    public final void setOnPolygonClickListener(final OnPolygonClickListener listener) {
    }

    /**
     * The stand-in draws no polylines, so this listener is never called.
     */
    public final void setOnPolylineClickListener(final OnPolylineClickListener listener) {
    }

    /**
     * Draws the circles, then the markers in the order they were added.
     */
    void draw(final Canvas canvas) {
        final Projection projection = getProjection();
        for (final Circle circle : new ArrayList<>(circles)) {
            circle.draw(canvas, projection);
        }
        for (final Marker marker : new ArrayList<>(markers)) {
            marker.draw(canvas, projection);
        }
    }

    /**
     * Passes a tap to the marker click listener when it hits a marker, the topmost one first.
     */
    void onTap(final float x, final float y) {
        final Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).contains(projection, x, y)) {
                if (onMarkerClickListener != null) {
                    // The returned value is ignored, so the camera never moves and no info window
                    // opens; the real map does both when the listener returns false.
                    onMarkerClickListener.onMarkerClick(markers.get(i));
                }
                return;
            }
        }
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }
}
