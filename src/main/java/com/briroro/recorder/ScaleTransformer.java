/*
 * Scales ViewPager pages from full size at the centre down to 0.85 one page away, with the pivot
 * at the bottom edge, shifted toward the centre page.
 */
package com.briroro.recorder;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScaleTransformer implements ViewPager.PageTransformer {

    private float minScale = 0.85f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        float scaleFactor;

        view.setPivotY(view.getHeight());
        view.setPivotX(pageWidth / 2);

        if (position < -1) { // [-Infinity,-1)
            view.setScaleX(minScale);
            view.setScaleY(minScale);
            view.setPivotX(pageWidth);
        } else if (position <= 1) { // [-1,1]
            if (position < 0) { // [-1,0)
                // Left of centre: position -0.5 gives 0.5×0.15+0.85 = 0.925, with the pivot at 75%
                // of the width.
                scaleFactor = (1 + position) * (1 - minScale) + minScale;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setPivotX(pageWidth * (0.5f * (-position) + 0.5f));
            } else {
                // Right of centre mirrors it: position 0.5 gives 0.925, with the pivot at 25% of
                // the width.
                scaleFactor = (1 - position) * (1 - minScale) + minScale;
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setPivotX(pageWidth * (0.5f * (1 - position)));
            }
        } else { // (1,+Infinity]
            view.setPivotX(0);
            view.setScaleX(minScale);
            view.setScaleY(minScale);
        }
    }
}
