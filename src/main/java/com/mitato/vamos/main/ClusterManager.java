/*
 * Tracks markers added to a Google map and shows each one only while it is both flagged visible
 * and inside the map's visible region. Every display change made through an Item, and every
 * removal, runs render again over all items. Camera moves are not tracked here, so render has to
 * be called after them.
 */
package com.mitato.vamos.main;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class ClusterManager {
    private final GoogleMap googleMap;
    private final List<Item> items = new ArrayList<>();

    public ClusterManager(final GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public Item addItem(final MarkerOptions markerOptions) {
        final Item item = new Item();
        item.marker = googleMap.addMarker(markerOptions);
        // Items start with visible false, so a new marker stays off the map until
        // setVisible(true).
        item.marker.setVisible(item.visible);
        items.add(item);
        return item;
    }

    public void render() {
        // The bounds are read once per pass and tested against each marker's position.
        final LatLngBounds latLngBounds = this.googleMap.getProjection().getVisibleRegion().latLngBounds;

        for (final Item item : ClusterManager.this.items) {
            final boolean inRange = item.isInRange(latLngBounds.northeast, latLngBounds.southwest);
            item.marker.setVisible(inRange && item.visible);
        }
    }

    public final class Item {
        private Marker marker;
        private boolean visible = false;

        private Item() {
        }

        public boolean isInRange(final LatLng northeast, final LatLng southwest) {
            final LatLng position = marker.getPosition();
            // Inclusive box test, so a marker exactly on an edge counts as in range. Example:
            // bounds from 10,20 to 11,21 accept 10.5,20.5 and reject 10.5,21.2.
            return position.latitude <= northeast.latitude && position.longitude <= northeast.longitude && position.latitude >= southwest.latitude && position.longitude >= southwest.longitude;
        }

        public void setIcon(final BitmapDescriptor bitmapDescriptor) {
            marker.setIcon(bitmapDescriptor);
            render();
        }

        public void setPosition(final LatLng position) {
            marker.setPosition(position);
            render();
        }

        public void setTag(final Object tag) {
            // A tag does not affect display, so no render follows.
            marker.setTag(tag);
        }

        public void setVisible(final boolean visible) {
            this.visible = visible;
            ClusterManager.this.render();
        }

        public void remove() {
            marker.remove();
            // Taken off the map and out of the list, so later passes skip it.
            items.remove(this);
            render();
        }
    }
}
