package com.briroro.recorder;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.main.videos.merge.functions.common.toolview.timepicker.TimePickerView;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The editor's time picker (caption, picture and speed times): the time stays inside the range,
 * is read in 100 ms steps, and scrolling the minute wheel moves it by a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class TimePickerViewTest {
    @Test
    public void timeIsClampedAndRoundedToTenthsOfASecond() {
        TimePickerView picker = new TimePickerView(RuntimeEnvironment.getApplication());
        picker.setTimeRange(1000, 125000, 200000);
        assertEquals(125000, picker.getTime());
        picker.setTimeRange(1000, 125000, 62345);
        assertEquals(62300, picker.getTime());
        picker.setTimeRange(5000, 1000, 3000);
        assertEquals(0, picker.getTime());
    }

    @Test
    public void scrollingTheMinuteWheelAddsAMinute() {
        TimePickerView picker = new TimePickerView(RuntimeEnvironment.getApplication());
        picker.setTimeRange(0, 600000, 62300);
        int[] changes = {0};
        picker.setOnTimeChangedListener(() -> changes[0]++);
        View minute = picker.findViewById(R.id.time_minute);
        int itemHeight = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.fenix_time_pick_height);
        long t = SystemClock.uptimeMillis();
        minute.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3 * itemHeight, 0));
        minute.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 2 * itemHeight - 1, 0));
        minute.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 2 * itemHeight - 1, 0));
        assertEquals(1, changes[0]);
        assertEquals(122300, picker.getTime());
    }

    @Test
    public void listenerReadsTheTimeKeptInsideTheEndWhenTheMinuteWheelReachesTheLastMinute() {
        TimePickerView picker = new TimePickerView(RuntimeEnvironment.getApplication());
        picker.setTimeRange(0, 125000, 68300);
        long[] seen = {-1};
        picker.setOnTimeChangedListener(() -> seen[0] = picker.getTime());
        View minute = picker.findViewById(R.id.time_minute);
        int itemHeight = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.fenix_time_pick_height);
        long t = SystemClock.uptimeMillis();
        minute.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3 * itemHeight, 0));
        minute.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 2 * itemHeight - 1, 0));
        minute.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 2 * itemHeight - 1, 0));
        // 2:08.3 is past the end, so the time stops at 2:05.0, and that is what the listener reads
        assertEquals(125000, seen[0]);
    }
}
