/*
 * Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps), which cannot work here without Google Play services;
 * drawn by the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

/**
 * A circle on the map, drawn as its outline.
 */
public final class Circle {
    private static final double EARTH_RADIUS = 6378137D;

    private final LatLng center;
    private final double radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Circle> circles;
    private final View mapView;
    private boolean visible = true;

    /**
     * Made by the stand-in GoogleMap, which keeps it in circles and draws it in mapView.
     */
    public Circle(final CircleOptions options, final List<Circle> circles, final View mapView) {
        center = options.center;
        radius = options.radius;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.strokeColor);
        paint.setStrokeWidth(options.strokeWidth);
        this.circles = circles;
        this.mapView = mapView;
    }

    public double getRadius() {
        return radius;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
        mapView.postInvalidate();
    }

    public void remove() {
        circles.remove(this);
        mapView.postInvalidate();
    }

    /**
     * Called by the stand-in GoogleMap. The radius in pixels is the screen distance to a point the
     * radius away to the east.
     */
    public void draw(final Canvas canvas, final Projection projection) {
        if (!visible) {
            return;
        }
        final double eastDegrees = Math.toDegrees(radius / (EARTH_RADIUS * Math.cos(Math.toRadians(center.latitude))));
        final Point middle = projection.toScreenLocation(center);
        final Point east = projection.toScreenLocation(new LatLng(center.latitude, center.longitude + eastDegrees));
        canvas.drawCircle(middle.x, middle.y, east.x - middle.x, paint);
    }
}
