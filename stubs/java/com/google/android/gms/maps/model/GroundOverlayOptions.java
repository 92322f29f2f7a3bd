/*
 * Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions (play-services-maps), which cannot work here without Google Play services.
 * Only android-maps-utils' collections link to it (they pass it to GoogleMap.addGroundOverlay).
 */
package com.google.android.gms.maps.model;

/**
 * The first state of a ground overlay; the stand-in map draws none, so it holds nothing.
 */
public final class GroundOverlayOptions {
}
