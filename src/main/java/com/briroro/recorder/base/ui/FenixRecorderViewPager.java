/*
 * ViewPager whose touch paging can be switched off and whose height can be sized to its tallest
 * child. Both flags are plain setters, read at measure time and touch time. With scrolling off,
 * the touch and intercept handlers return false so events go on to other views. Both handlers also
 * swallow IllegalArgumentException and IllegalStateException from the pager and report the event
 * as not handled.
 */
package com.briroro.recorder.base.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FenixRecorderViewPager extends ViewPager {
    private boolean scrollable = true;
    private boolean wrapContent = false;

    public FenixRecorderViewPager(Context context) {
        super(context);
    }

    public FenixRecorderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setWrapContent(boolean wrapContent) {
        this.wrapContent = wrapContent;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContent) {
            // Measures each child at the given width and an unspecified height to learn its
            // natural height, then forces this pager to exactly the largest one. With no children
            // the height becomes 0.
            int maxHeight = 0;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                childView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childMeasuredHeight = childView.getMeasuredHeight();
                if (childMeasuredHeight > maxHeight) {
                    maxHeight = childMeasuredHeight;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    // Swallows exceptions the pager may throw on certain touch sequences.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean res = false;
        try {
            // The short-circuit keeps super from seeing the event at all when scrolling is off.
            res = scrollable && super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // ignore
        }
        return res;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean res = false;
        try {
            // Returning false here lets the children get the touch instead of the pager taking it
            // for a swipe.
            res = scrollable && super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            // ignore
        }
        return res;
    }

}
