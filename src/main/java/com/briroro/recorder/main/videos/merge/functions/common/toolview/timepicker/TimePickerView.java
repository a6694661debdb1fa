/*
 * Shows a time in milliseconds as four scroll wheels (hours, minutes, seconds and tenths of a
 * second) held within a range set by setTimeRange. setTimeRange clamps the current value and calls
 * updateWheels, which rebuilds each wheel's numeric adapter so it offers only values allowed for
 * the current larger units, pushing currentTime up or down when it crosses a bound. Turning a
 * wheel makes its change listener add the signed step to currentTime; the hour, minute and second
 * listeners then re-run updateWheels before notifying the OnTimeChangedListener. One scroll
 * listener, shared by all four wheels, forwards scroll start and finish. getTime returns the value
 * truncated to a whole 100 ms.
 */
package com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NumericWheelAdapter;
import com.briroro.recorder.OnWheelChangedListener;
import com.briroro.recorder.OnWheelScrollListener;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.wheel.WheelView;
import com.briroro.recorder.AppResources;

import java.util.concurrent.TimeUnit;

public class TimePickerView extends FrameLayout {

    private static final String TAG = "TimePickerView";

    //all time unit in milliseconds
    private long startTime;

    private long endTime;

    /**
     * The selected time. A change listener can push it briefly outside startTime..endTime before
     * updateWheels pulls it back.
     */
    private long currentTime;

    private WheelView hourWheel;
    private WheelView minuteWheel;
    private WheelView secondWheel;
    private WheelView msWheel;

    /**
     * Size of one wheel row in pixels. It is given to every adapter, and each wheel is made three
     * rows tall.
     */
    private int itemWidth;
    private int itemHeight;

    private int textNormalSize;
    private int textSelectSize;

    private int textNormalColor;
    private int textSelectColor;

    private OnTimeChangedListener timeChangedListener;
    private OnTimeScrollingListener timeScrollingListener;

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * The other constructors pass null attrs and zero style values down to here. Attributes must
     * be read before initWheels, because the wheels are sized and styled from these fields.
     */
    public TimePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readStyleAttributes(context, attrs, defStyleAttr, defStyleRes);
        initWheels();
    }

    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.CanvasRatioStyleable.TimePickerView,
                defStyleAttr, defStyleRes);

        //default values
        final Resources resources = context.getResources();
        int defItemWidth = resources.getDimensionPixelSize(R.dimen.fenix_time_pick_width);
        int defItemHeight = resources.getDimensionPixelSize(R.dimen.fenix_time_pick_height);

        // Attributes are read by position in the styleable array: 0 height, 1 width, 2 normal
        // color, 3 normal size, 4 selected color, 5 selected size.
        itemWidth = a.getDimensionPixelSize(1, defItemWidth);
        itemHeight = a.getDimensionPixelSize(0, defItemHeight);

        // Text sizes default to 20 dp and 26 dp, converted to pixels for this screen.
        textNormalSize = a.getDimensionPixelSize(3, dpToPx(20));
        textSelectSize = a.getDimensionPixelSize(5, dpToPx(26));

        textNormalColor = a.getColor(2, 0x80555555);
        textSelectColor = a.getColor(4, 0xffff7e14);

        // Returns the TypedArray to the framework's pool. The array must not be used after this.
        a.recycle();
    }

    private int dpToPx(final int dp) {
        final Resources resources = getContext().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();

        // Scales by screen density and rounds; at density 2.0, 20 dp becomes 40 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    private void initWheels() {
        // Inflates the wheel layout into this view itself, so the findViewById calls below search
        // the inflated children.
        inflate(getContext(), R.layout.fenix_time_picker_layout, this);

        hourWheel = findViewById(R.id.time_hour);
        hourWheel.addChangingListener(hourChangeListener);
        hourWheel.addScrollingListener(scrollListener);
        // One item wide and three items tall, leaving room for the selected row and one neighbour
        // on each side.
        LinearLayout.LayoutParams hourWheelLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight * 3);
        hourWheel.setLayoutParams(hourWheelLayoutParams);
        hourWheel.setTextNormalTextSize(textNormalSize);
        hourWheel.setTextSelectTextSize(textSelectSize);
        hourWheel.setTextNormalColor(textNormalColor);
        hourWheel.setTextSelectColor(textSelectColor);

        minuteWheel = findViewById(R.id.time_minute);
        minuteWheel.addChangingListener(minuteChangeListener);
        minuteWheel.addScrollingListener(scrollListener);
        LinearLayout.LayoutParams minuteWheelLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight * 3);
        minuteWheel.setLayoutParams(minuteWheelLayoutParams);
        minuteWheel.setTextNormalTextSize(textNormalSize);
        minuteWheel.setTextSelectTextSize(textSelectSize);
        minuteWheel.setTextNormalColor(textNormalColor);
        minuteWheel.setTextSelectColor(textSelectColor);

        secondWheel = findViewById(R.id.time_second);
        secondWheel.addChangingListener(secondChangeListener);
        secondWheel.addScrollingListener(scrollListener);
        LinearLayout.LayoutParams secondWheelLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight * 3);
        secondWheel.setLayoutParams(secondWheelLayoutParams);
        secondWheel.setTextNormalTextSize(textNormalSize);
        secondWheel.setTextSelectTextSize(textSelectSize);
        secondWheel.setTextNormalColor(textNormalColor);
        secondWheel.setTextSelectColor(textSelectColor);

        msWheel = findViewById(R.id.time_100ms);
        msWheel.addChangingListener(msChangeListener);
        msWheel.addScrollingListener(scrollListener);
        LinearLayout.LayoutParams msWheelLayoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight * 3);
        msWheel.setLayoutParams(msWheelLayoutParams);
        msWheel.setTextNormalTextSize(textNormalSize);
        msWheel.setTextSelectTextSize(textSelectSize);
        msWheel.setTextNormalColor(textNormalColor);
        msWheel.setTextSelectColor(textSelectColor);
    }

    private OnWheelChangedListener hourChangeListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            // The signed difference between the new and old value is the step. Going from 59 to 0
            // on a cyclic wheel gives -59, so the time moves back rather than forward.
            long offset = (newValue - oldValue) % 60;
            // Adding to the full millisecond value carries into higher units: one hour up from
            // 59:30.0 gives 1:59:30.0.
            currentTime += TimeUnit.HOURS.toMillis(offset);
            Logger.log(TAG, "current time = " + currentTime);
            // updateWheels clamps the time back into range before the listener reads it.
            updateWheels();
            // Notified after updateWheels, so listeners reading getTime see the adjusted value.
            if (timeChangedListener != null) {
                timeChangedListener.onChanged();
            }
        }
    };

    private OnWheelChangedListener minuteChangeListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            long offset = (newValue - oldValue) % 60;
            currentTime += TimeUnit.MINUTES.toMillis(offset);
            Logger.log(TAG, "current time = " + currentTime);
            updateWheels();
            if (timeChangedListener != null) {
                timeChangedListener.onChanged();
            }
        }
    };

    private OnWheelChangedListener secondChangeListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            long offset = (newValue - oldValue) % 60;
            currentTime += TimeUnit.SECONDS.toMillis(offset);
            Logger.log(TAG, "current time = " + currentTime);
            updateWheels();
            if (timeChangedListener != null) {
                timeChangedListener.onChanged();
            }
        }
    };

    private OnWheelChangedListener msChangeListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            //convert to unit of 100ms
            long offset = (newValue - oldValue) % 10;
            // One item equals 100 ms. Going from 3 to 7 adds 400 ms. This listener notifies
            // without calling updateWheels, so no bound is re-applied here.
            currentTime += offset * 100;
            Logger.log(TAG, "current time = " + currentTime);
            if (timeChangedListener != null) {
                timeChangedListener.onChanged();
            }
        }
    };

    /**
     * The same instance is attached to all four wheels. Scrolling any of them produces one start
     * and one finish callback.
     */
    private OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        @Override
        public void onScrollingStarted(WheelView wheel) {
            if (timeScrollingListener != null) {
                timeScrollingListener.onScrollingStarted();
            }
        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (timeScrollingListener != null) {
                timeScrollingListener.onScrollingFinished();
            }
        }
    };

    /**
     * Sets the allowed range and the shown time, all in milliseconds. Call this before the wheels
     * show anything meaningful.
     */
    public void setTimeRange(long start, long end, long current) {
        Logger.log(TAG, "startTime:" + start + " endTime:" + end + " curTime:" + current);
        // An empty or reversed range resets start, end and current to zero, whatever current was
        // passed in. All wheels then show one fixed value.
        if (start >= end) {
            end = start = current = 0;
        }

        // Clamps current into the range: with start 1000, end 5000 and current 7000, current
        // becomes 5000.
        if (current < start) {
            current = start;
        } else if (current > end) {
            current = end;
        }

        startTime = start;
        endTime = end;
        currentTime = current;

        updateWheels();
    }

    /**
     * Drops the part below 100 ms, matching what the tenths wheel can show: 12345 becomes 12300.
     */
    public long getTime() {
        return (currentTime / 100) * 100;
    }

    /**
     * Each unit is first converted to a total count since zero, not a clock field. The bound
     * checks compare these totals, so "same minute" means the same absolute minute. The % 60 and %
     * 10 only pick the label shown within the next larger unit.
     */
    private void updateWheels() {
        int startHour, endHour, currentHour;
        int startMinute, endMinute, currentMinute;
        int startSecond, endSecond, currentSecond;
        int startMs, endMs, currentMs;

        // Hours are not taken modulo anything, so the hour wheel shows total hours from start to
        // end.
        startHour = (int) TimeUnit.MILLISECONDS.toHours(startTime);
        endHour = (int) TimeUnit.MILLISECONDS.toHours(endTime);
        currentHour = (int) TimeUnit.MILLISECONDS.toHours(currentTime);

        setupWheel(hourWheel, startHour, endHour, currentHour);

        startMinute = (int) TimeUnit.MILLISECONDS.toMinutes(startTime);
        endMinute = (int) TimeUnit.MILLISECONDS.toMinutes(endTime);
        currentMinute = (int) TimeUnit.MILLISECONDS.toMinutes(currentTime);

        // At the first allowed hour, the minute wheel starts at the start minute; at the last
        // allowed hour it ends at the end minute; otherwise it offers all of 0..59. A minute
        // outside the bound moves currentTime by whole minutes and keeps its seconds.
        if (currentHour == startHour) {
            if (currentMinute < startMinute) {
                currentTime += TimeUnit.MINUTES.toMillis(startMinute - currentMinute);
                currentMinute = startMinute;
            }

            // When start and end share an hour, both limits apply at once, for example minutes
            // 1..3 for a range from 1:30 to 3:20.
            if (startHour == endHour) {
                setupWheel(minuteWheel, startMinute % 60, endMinute % 60, currentMinute % 60);
            } else {
                setupWheel(minuteWheel, startMinute % 60, 59, currentMinute % 60);
            }
        } else if (currentHour == endHour) {
            if (currentMinute > endMinute) {
                currentTime -= TimeUnit.MINUTES.toMillis(currentMinute - endMinute);
                currentMinute = endMinute;
            }

            setupWheel(minuteWheel, 0, endMinute % 60, currentMinute % 60);
        } else {
            setupWheel(minuteWheel, 0, 59, currentMinute % 60);
        }

        startSecond = (int) TimeUnit.MILLISECONDS.toSeconds(startTime);
        endSecond = (int) TimeUnit.MILLISECONDS.toSeconds(endTime);
        currentSecond = (int) TimeUnit.MILLISECONDS.toSeconds(currentTime);

        // Seconds use the same scheme one level down, keyed on the possibly adjusted minute.
        // Example: start 90500, end 200000 and current 80000 (1:20.0). The current second 80 is
        // below 90, so 10 s is added, making 90000, and the wheel offers 30..59.
        if (currentMinute == startMinute) {
            if (currentSecond < startSecond) {
                currentTime += TimeUnit.SECONDS.toMillis(startSecond - currentSecond);
                currentSecond = startSecond;
            }

            if (currentMinute == endMinute) {
                setupWheel(secondWheel, startSecond % 60, endSecond % 60, currentSecond % 60);
            } else {
                setupWheel(secondWheel, startSecond % 60, 59, currentSecond % 60);
            }
        } else if (currentMinute == endMinute) {
            if (currentSecond > endSecond) {
                currentTime -= TimeUnit.SECONDS.toMillis(currentSecond - endSecond);
                currentSecond = endSecond;
            }

            setupWheel(secondWheel, 0, endSecond % 60, currentSecond % 60);
        } else {
            setupWheel(secondWheel, 0, 59, currentSecond % 60);
        }

        // The tenths digit of each value: (90500 / 100) % 10 = 5.
        startMs = (int) (startTime / 100) % 10;
        endMs = (int) (endTime / 100) % 10;
        currentMs = (int) (currentTime / 100) % 10;

        // Continuing the example, second 90 equals the start second and tenth 0 is below 5. So 500
        // ms is added, currentTime becomes 90500, and the wheel offers 5..9.
        if (currentSecond == startSecond) {
            if (currentMs < startMs) {
                currentTime += (startMs - currentMs) * 100;
                currentMs = startMs;
            }

            if (startSecond == endSecond) {
                setupMsWheel(startMs % 10, endMs % 10, currentMs % 10);
            } else {
                setupMsWheel(startMs % 10, 9, currentMs % 10);
            }
        } else if (currentSecond == endSecond) {
            if (currentMs > endMs) {
                currentTime -= (currentMs - endMs) * 100;
                currentMs = endMs;
            }

            setupMsWheel(0, endMs % 10, currentMs % 10);
        } else {
            setupMsWheel(0, 9, currentMs % 10);
        }

    }

    /**
     * Two-digit labels for hours, minutes and seconds.
     */
    private void setupWheel(WheelView wheel, int min, int max, int current) {
        setupWheelWithFormat(wheel, min, max, current, "%02d");
    }

    /**
     * A fresh adapter is built on every call, so the wheel's items always match the latest bounds.
     */
    private void setupWheelWithFormat(WheelView wheel, int min, int max, int current, String format) {
        NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), min, max, format, null);
        adapter.setItemWidth(itemWidth);
        adapter.setItemHeight(itemHeight);

        wheel.setViewAdapter(adapter);
        // The wheel position counts from min: with min 15 and current 20, item 5 is selected.
        wheel.setCurrentItem(current - min);
        // Wrap-around is allowed only when the range has at least four values, for example 0..3.
        if (max - min >= 3) {
            wheel.setCyclic(true);
        } else {
            wheel.setCyclic(false);
        }
        // A single-value range cannot be scrolled, which is how an empty range from setTimeRange
        // locks every wheel.
        if (max == min) {
            wheel.setScrollEnable(false);
        } else {
            wheel.setScrollEnable(true);
        }
    }

    /**
     * One-digit labels, one per 100 ms step.
     */
    private void setupMsWheel(int min, int max, int current) {
        setupWheelWithFormat(msWheel, min, max, current, "%1d");
    }

    /**
     * Replaces any earlier listener; null stops notification.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener timeChangedListener) {
        this.timeChangedListener = timeChangedListener;
    }

    public void setOnTimeScrollingListener(OnTimeScrollingListener listener) {
        timeScrollingListener = listener;
    }

    /**
     * Called after a wheel step has changed the time; read the new value with getTime.
     */
    public interface OnTimeChangedListener {
        public void onChanged();
    }

    /**
     * Called for each wheel's scroll start and finish, so overlapping scrolls on two wheels give
     * two start callbacks.
     */
    public interface OnTimeScrollingListener {
        public void onScrollingStarted();
        public void onScrollingFinished();
    }

    /**
     * Releases each inflated wheel and removes the shared scroll listener. The null checks cover
     * wheels that were never found.
     */
    public void detachListeners() {
        if (hourWheel != null) {
            hourWheel.release();
            hourWheel.removeScrollingListener(scrollListener);
        }

        if (minuteWheel != null) {
            minuteWheel.release();
            minuteWheel.removeScrollingListener(scrollListener);
        }

        if (secondWheel != null) {
            secondWheel.release();
            secondWheel.removeScrollingListener(scrollListener);
        }

        if (msWheel != null) {
            msWheel.release();
            msWheel.removeScrollingListener(scrollListener);
        }
    }
}
