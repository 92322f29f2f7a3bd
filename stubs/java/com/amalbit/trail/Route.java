/*
 * Stand-in for com.amalbit.trail.Route (trail-android, not served by the registry). A route
 * built here is drawn by the stand-in RouteOverlayView.
 */
package com.amalbit.trail;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A line through points on the map with its two colours.
 */
public class Route {
    final List<LatLng> latLngs;
    final int bottomLayerColor, topLayerColor;

    private Route(final Builder builder) {
        latLngs = builder.latLngs;
        bottomLayerColor = builder.bottomLayerColor;
        topLayerColor = builder.topLayerColor;
    }

    public static class Builder {
        private final RouteOverlayView routeOverlayView;
        private Projection projection;
        private List<LatLng> latLngs;
        private int bottomLayerColor, topLayerColor;

        public Builder(final RouteOverlayView routeOverlayView) {
            this.routeOverlayView = routeOverlayView;
        }

        /**
         * PATH is the only type; it is drawn as a plain line.
         */
        public Builder setRouteType(final RouteOverlayView.RouteType routeType) {
            return this;
        }

        /**
         * The projection already holds the camera, so the position adds nothing.
         */
        public Builder setCameraPosition(final CameraPosition cameraPosition) {
            return this;
        }

        public Builder setProjection(final Projection projection) {
            this.projection = projection;
            return this;
        }

        public Builder setLatLngs(final List<LatLng> latLngs) {
            this.latLngs = latLngs;
            return this;
        }

        public Builder setBottomLayerColor(final int color) {
            bottomLayerColor = color;
            return this;
        }

        public Builder setTopLayerColor(final int color) {
            topLayerColor = color;
            return this;
        }

        /**
         * Builds the route and adds it to the overlay view, which draws it.
         */
        public Route create() {
            final Route route = new Route(this);
            routeOverlayView.addRoute(route, projection);
            return route;
        }
    }
}
