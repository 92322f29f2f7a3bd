/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps), which cannot
 * work here without Google Play services; called by the stand-in MapView.
 */
package com.google.android.gms.maps;

/**
 * Receives the map once it can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
