package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.wheel.WheelView;

/**
 * Told when the user moves a wheel from one item index to another.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
