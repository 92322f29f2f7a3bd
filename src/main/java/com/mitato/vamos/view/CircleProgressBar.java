/*
 * Draws a ring: a light grey full circle as the track and a blue arc over it that starts at the
 * top and sweeps clockwise in proportion to progress. setProgress stores the percentage and
 * invalidates, so onDraw repaints with the new sweep, and both paints share the stroke width set
 * in the constructor.
 */
package com.mitato.vamos.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle whose arc shows a percentage from 0 to 100.
 */
public class CircleProgressBar extends View {

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels: at density 2 the stroke is 8 pixels wide.
        final float stroke = 4 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void setProgress(float percent) {
        progress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float half = track.getStrokeWidth() / 2;
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawOval(bounds, track);
        // -90 degrees is 12 o'clock; for progress 25 the sweep is 360 * 25 / 100 = 90 degrees,
        // ending at 3 o'clock.
        canvas.drawArc(bounds, -90, 360 * progress / 100, false, arc);
    }
}
