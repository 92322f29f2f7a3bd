/*
 * Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps), which cannot work here without Google Play services;
 * drawn by the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

/**
 * A marker on the map, drawn as its icon turned by its rotation around its anchor. It has no
 * default icon: a marker without one is not drawn and takes no taps.
 */
public final class Marker {
    private final List<Marker> markers;
    private final View mapView;
    private LatLng position;
    private float anchorU, anchorV, rotation;
    private boolean visible, infoWindowShown;
    private BitmapDescriptor icon;
    private String title, snippet;
    private Object tag;

    /**
     * Made by the stand-in GoogleMap, which keeps it in markers and draws it in mapView.
     */
    public Marker(final MarkerOptions options, final List<Marker> markers, final View mapView) {
        position = options.position;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        visible = options.visible;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
        this.markers = markers;
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(final LatLng position) {
        this.position = position;
        mapView.postInvalidate();
    }

    public void setAnchor(final float u, final float v) {
        anchorU = u;
        anchorV = v;
        mapView.postInvalidate();
    }

    public void setRotation(final float rotation) {
        this.rotation = rotation;
        mapView.postInvalidate();
    }

    public void setIcon(final BitmapDescriptor icon) {
        this.icon = icon;
        mapView.postInvalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
        mapView.postInvalidate();
    }

    /**
     * Markers cannot be dragged on the stand-in map, so there is nothing to turn on or off.
     */
    public void setDraggable(final boolean draggable) {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(final Object tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(final String snippet) {
        this.snippet = snippet;
    }

    /**
     * The stand-in draws no info window; only whether one was asked for is kept.
     */
    public void showInfoWindow() {
        // Stays true once set, as nothing here clears it; the library hides the window on a map
        // tap or when another window opens.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        markers.remove(this);
        mapView.postInvalidate();
    }

    /**
     * Called by the stand-in GoogleMap.
     */
    public void draw(final Canvas canvas, final Projection projection) {
        if (!visible || icon == null) {
            return;
        }
        final Bitmap bitmap = icon.bitmap;
        final Point point = projection.toScreenLocation(position);
        canvas.save();
        canvas.rotate(rotation, point.x, point.y);
        canvas.drawBitmap(bitmap, point.x - anchorU * bitmap.getWidth(), point.y - anchorV * bitmap.getHeight(), null);
        canvas.restore();
    }

    /**
     * Whether a tap at x, y hits the (unrotated) icon. Called by the stand-in GoogleMap.
     */
    public boolean contains(final Projection projection, final float x, final float y) {
        if (!visible || icon == null) {
            return false;
        }
        final Point point = projection.toScreenLocation(position);
        final float left = point.x - anchorU * icon.bitmap.getWidth();
        final float top = point.y - anchorV * icon.bitmap.getHeight();
        return x >= left && x < left + icon.bitmap.getWidth() && y >= top && y < top + icon.bitmap.getHeight();
    }
}
