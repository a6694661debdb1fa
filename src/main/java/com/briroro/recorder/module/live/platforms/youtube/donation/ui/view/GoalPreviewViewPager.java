/*
 * A ViewPager whose height follows its first child at a 16:9 ratio, after the horizontal padding
 * on both sides is removed from the child's width. A negative page margin, read from resources,
 * makes neighbouring pages overlap.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

public class GoalPreviewViewPager extends ViewPager {

    private int horizontalPadding;

    public GoalPreviewViewPager(Context context) {
        super(context);
        applyDimens();
    }

    public GoalPreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDimens();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // The child gets the pager's width spec and an unspecified height, so only its width
            // matters here.
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthMeasureSpec, widthSpec);
            int width = child.getMeasuredWidth() - horizontalPadding * 2;
            // Example: child width 360 and padding 20 give 320, so height = 320 × 9 / 16 = 180.
            height = width * 9 / 16;
        }

        // With no children the pager is forced to height 0.
        int heightMeasureSpec1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec1);
    }

    private void applyDimens() {
        int paddingMargin = getResources()
                .getDimensionPixelSize(R.dimen.fenix_goal_preview_viewpaper_margin);

        setPageMargin(- paddingMargin);

        Resources resources = getContext().getResources();

        horizontalPadding = resources
                .getDimensionPixelSize(R.dimen.fenix_goal_preview_viewpaper_padding);
    }
}
