/*
 * A LinearLayoutManager whose smooth scrolls run at a fixed, slower pace. smoothScrollToPosition
 * builds a LinearSmoothScroller that sets its own time per pixel and takes its direction from this
 * manager, then starts it toward the requested position.
 */
package com.briroro.recorder.main.videos.merge.itemarea;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

import android.support.v7.widget.LinearSmoothScroller;

public class SpeedLinearLayoutManager extends LinearLayoutManager {

    public SpeedLinearLayoutManager(Context context, int orientation,
            boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
            RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            @Override
            public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The result is milliseconds per pixel, so it scales with screen density. At 420
                // dpi this gives 140/420 ≈ 0.33 ms per pixel, so a 1000-pixel scroll takes about
                // 333 ms.
                return 140f / displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the outer manager, which knows the orientation and current layout,
                // so the scroller moves in the right direction toward the target.
                return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
