package com.briroro.recorder;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A ViewPager scroller whose page scrolls take a set duration, or the duration the pager asks for
 * while the default is in use.
 */
public class PageScroller extends Scroller {
    private int scrollDuration = 250;
    private boolean useDefaultDuration;

    public PageScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    public void setUseDefaultDuration(boolean useDefault) {
        this.useDefaultDuration = useDefault;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, useDefaultDuration ? duration : scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, useDefaultDuration ? 250 : scrollDuration);
    }
}
