/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps), which cannot work here without Google Play services.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
