/*
 * Stand-in for com.github.ybq.android.spinkit.style.DoubleBounce (Android-SpinKit, not served by
 * the registry). Drawn by the stand-in SpinKitView.
 */
package com.github.ybq.android.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Two see-through circles of one colour that grow and shrink in turn, every two seconds.
 */
public class DoubleBounce extends Drawable implements Animatable {
    private static final int CIRCLE_ALPHA = 153;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
    private int alpha = 255;

    public DoubleBounce() {
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> invalidateSelf());
    }

    public void setColor(final int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        final float radius = Math.min(bounds.width(), bounds.height()) / 2F;
        final double angle = 2 * Math.PI * (Float) animator.getAnimatedValue();
        paint.setAlpha(CIRCLE_ALPHA * alpha / 255);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * (float) (1 - Math.cos(angle)) / 2, paint);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * (float) (1 + Math.cos(angle)) / 2, paint);
    }

    @Override
    public void setAlpha(final int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
