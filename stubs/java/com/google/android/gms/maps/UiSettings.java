/*
 * Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps), which cannot work
 * here without Google Play services.
 */
package com.google.android.gms.maps;

/**
 * Map controls. The stand-in map draws no controls.
 */
public final class UiSettings {
    UiSettings() {
    }

    /**
     * The stand-in map has no toolbar, so there is nothing to turn on or off.
     */
    public void setMapToolbarEnabled(final boolean enabled) {
    }
}
