package com.briroro.recorder;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * The app's styleable attribute arrays, read by its custom views by index.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class CanvasRatioStyleable {
        public static final int[] CanvasRatioSelectableButton = R.styleable.CanvasRatioSelectableButton;
        public static final int[] CircleProgressView = R.styleable.CircleProgressView;
        public static final int[] FenixMaxHeightRecyclerView = R.styleable.FenixMaxHeightRecyclerView;
        public static final int[] FontTextView = R.styleable.FontTextView;
        public static final int[] MultiTrackBar = R.styleable.MultiTrackBar;
        public static final int[] SectionMarkSeekBar = R.styleable.SectionMarkSeekBar;
        public static final int[] SpringIndicator = R.styleable.SpringIndicator;
        public static final int[] StrokeTextView = R.styleable.StrokeTextView;
        public static final int[] TimePickerView = R.styleable.TimePickerView;
    }
}
