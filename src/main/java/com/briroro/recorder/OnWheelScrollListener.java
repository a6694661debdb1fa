package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.wheel.WheelView;

/**
 * Told when the user starts and finishes dragging a wheel.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
