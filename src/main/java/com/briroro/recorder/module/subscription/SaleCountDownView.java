package com.briroro.recorder.module.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/** The sale entrance on Home: the time left in the sale as HH:MM:SS. */
public class SaleCountDownView extends TextView {

    public SaleCountDownView(Context context) {
        super(context);
    }

    public SaleCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** remainingMillis is the time left; the seconds are rounded down. */
    public void setTime(long remainingMillis) {
        long seconds = Math.max(0, remainingMillis / 1000);
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }
}
