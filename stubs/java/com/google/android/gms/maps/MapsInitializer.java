/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (play-services-maps), which cannot
 * work here without Google Play services. The stand-in map needs no set-up.
 */
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Kept for its caller; the stand-in map has nothing to initialize.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(final Context context) {
    }
}
