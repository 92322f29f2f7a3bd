/*
 * Stand-in for com.amalbit.trail.RouteOverlayView (trail-android, not served by the registry).
 * Draws its routes as paths over the map view, placed through the stand-in map's Projection.
 */
package com.amalbit.trail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view laid over the map that draws each route as a wide bottom-colour line with a
 * narrower top-colour line on it.
 */
public class RouteOverlayView extends View {
    public enum RouteType { PATH }

    private final List<Route> routes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float lineWidth;
    private Projection projection;

    public RouteOverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        lineWidth = 6 * getResources().getDisplayMetrics().density;
    }

    /**
     * Places the routes again for the moved camera. The projection already holds the camera, so
     * cameraPosition adds nothing.
     */
    public void onCameraMove(final Projection projection, final CameraPosition cameraPosition) {
        this.projection = projection;
        invalidate();
    }

    public void removeRoutes() {
        routes.clear();
        invalidate();
    }

    void addRoute(final Route route, final Projection projection) {
        routes.add(route);
        this.projection = projection;
        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        for (final Route route : routes) {
            final Path path = new Path();
            for (final LatLng latLng : route.latLngs) {
                final Point point = projection.toScreenLocation(latLng);
                if (path.isEmpty()) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            paint.setColor(route.bottomLayerColor);
            paint.setStrokeWidth(lineWidth);
            canvas.drawPath(path, paint);
            paint.setColor(route.topLayerColor);
            paint.setStrokeWidth(lineWidth / 2);
            canvas.drawPath(path, paint);
        }
    }
}
