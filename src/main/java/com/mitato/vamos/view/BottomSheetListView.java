/*
 * A ListView for use inside a scrolling parent. It takes every touch from its own rows. Once it is
 * scrolled away from its top, it asks the parent not to intercept, so the list scrolls instead of
 * the parent.
 */
package com.mitato.vamos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if(canScrollVertically(this)) {
            // Only the current parent is asked, and only while the list is off its top.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * For example, a first visible position of 0 with the first row's top at 0 gives false, while
     * a first visible position of 3 gives true; an empty list gives false.
     */
    public boolean canScrollVertically(final AbsListView view) {
        boolean canScroll = false;
        if (view != null && view.getChildCount() > 0) {
            boolean scrolledFromTop = (view.getFirstVisiblePosition() != 0 ||
                    view.getChildAt(0).getTop() != 0);
            boolean isOnBottom = (scrolledFromTop && view.getLastVisiblePosition() == view.getChildCount());
            canScroll = (scrolledFromTop || isOnBottom);
        }
        return canScroll;
    }

}
