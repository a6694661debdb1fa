package com.briroro.recorder.module.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/** The sale entrance on Home: shows the time left in the sale as HH:MM:SS. */
public class SaleCountDownView extends TextView {

    public SaleCountDownView(Context context) {
        super(context);
    }

    public SaleCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Remaining time in milliseconds. */
    public void setTime(Long remainingMillis) {
        long seconds = Math.max(0L, remainingMillis) / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }
}
