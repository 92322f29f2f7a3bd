/*
 * Stand-in for com.google.android.gms.maps.MapView (play-services-maps). The real view draws
 * nothing and never calls onMapReady without Google Play services on the device, so this one
 * hands out its own GoogleMap and draws that map's circles and markers (no tiles).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A plain view that owns one GoogleMap, draws it and passes taps to it.
 */
public class MapView extends FrameLayout {
    private final GoogleMap googleMap = new GoogleMap(this);

    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The map is ready at once; the callback runs later on the main thread, as with the real view.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(googleMap));
    }

    /**
     * Nothing to restore: the stand-in keeps no saved camera state.
     */
    public void onCreate(final Bundle savedInstanceState) {
    }

    /**
     * Nothing to resume: the stand-in loads no tiles.
     */
    public void onResume() {
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        googleMap.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only a finger lift is read, and it counts as a tap even after a drag; unlike the real
        // view, gestures never pan or zoom.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            googleMap.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
