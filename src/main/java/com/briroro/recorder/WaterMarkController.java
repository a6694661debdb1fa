/*
 * Shows a watermark overlay on the player while the controller is ready and the timeline has an
 * unflipped clip, and removes it otherwise. The player's layout changes supply the size used by
 * WaterMarkView.updateLayout. A close tap sets settings.userClose on the timeline and removes the
 * overlay.
 */
package com.briroro.recorder;

import android.view.View;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class WaterMarkController
extends MergePlayerController
implements View.OnLayoutChangeListener {
    private WaterMarkView watermarkView;
    /**
     * Last player width and height; both stay 0 until the first layout change.
     */
    private int[] watermarkSize = new int[2];

    public WaterMarkController(MergeMediaPlayer mergeMediaPlayer) {
        super(mergeMediaPlayer);
        this.player.addOnLayoutChangeListener((View.OnLayoutChangeListener)this);
    }

    @Override
    public void onTimelineChanged(Timeline timeline) {
        if (this.isReady() && timeline.hasUnflippedClip()) {
            if (this.watermarkView == null) {
                this.watermarkView = new WaterMarkView(this.player.getContext());
                // The view and its listener are created only once, so a close tap sets the flag on
                // the Timeline from that first call.
                this.watermarkView.setOnWaterMarkCloseClickListener(() -> this.closeWatermark(timeline));
            }
            this.watermarkView.setClosable(this.player.getWatermarkClosable());
            // Before any layout change has reported a size, the view keeps its constructor
            // margins.
            if (this.watermarkSize[0] > 0 && this.watermarkSize[1] > 0) {
                this.watermarkView.updateLayout(this.watermarkSize[0], this.watermarkSize[1]);
            }
            this.player.addOverlay((View)this.watermarkView);
        } else if (this.watermarkView != null) {
            this.player.removeOverlay((View)this.watermarkView);
            this.watermarkView = null;
        }
    }

    private void closeWatermark(Timeline timeline) {
        timeline.settings.userClose = true;
        this.player.removeOverlay((View)this.watermarkView);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes with unchanged bounds are ignored.
        if (left == oldLeft && right == oldRight && top == oldTop && bottom == oldBottom) {
            return;
        }
        this.watermarkSize[0] = right - left;
        this.watermarkSize[1] = bottom - top;
        if (this.watermarkView != null) {
            this.watermarkView.updateLayout(this.watermarkSize[0], this.watermarkSize[1]);
        }
    }
}
