/*
 * Stand-in for com.github.ybq.android.spinkit.SpinKitView (Android-SpinKit, not served by the
 * registry). A ProgressBar that colours and starts the DoubleBounce it is given.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.style.DoubleBounce;

/**
 * An indeterminate progress indicator. The colour is kept for a DoubleBounce set later.
 */
public class SpinKitView extends ProgressBar {
    private int color;

    public SpinKitView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(final int color) {
        this.color = color;
        if (getIndeterminateDrawable() instanceof DoubleBounce) {
            ((DoubleBounce) getIndeterminateDrawable()).setColor(color);
        }
    }

    /**
     * A DoubleBounce takes the view's colour, gets the view's size as its bounds and is started
     * here, since ProgressBar does neither for a drawable set after the view is shown.
     */
    @Override
    public void setIndeterminateDrawable(final Drawable drawable) {
        super.setIndeterminateDrawable(drawable);
        if (drawable instanceof DoubleBounce) {
            ((DoubleBounce) drawable).setColor(color);
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
            if (getVisibility() == VISIBLE) {
                ((DoubleBounce) drawable).start();
            }
        }
    }
}
