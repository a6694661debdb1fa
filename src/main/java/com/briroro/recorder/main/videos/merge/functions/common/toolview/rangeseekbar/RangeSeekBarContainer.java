/*
 * Wraps a RangeSeekBar in a layout with three text views: the left and right ones show each
 * cursor's time and open a time picker when tapped, and the centre one shows the selected length.
 * After inflation it takes the first direct RangeSeekBar child and the three texts by id, throwing
 * IllegalStateException if any is missing, then listens to the bar. A picked time is written back
 * through setCursorValue, which targets the cursor the tap just selected, and is then reported to
 * the ContainerListener.
 */
package com.briroro.recorder.main.videos.merge.functions.common.toolview.rangeseekbar;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.TimePickerDialog;
import com.briroro.recorder.TimeSnap;

public class RangeSeekBarContainer extends RelativeLayout {

    private TextView leftText;
    private TextView centerText;
    private TextView rightText;

    private RangeSeekBar seekBar;

    /**
     * Last values heard from the bar, kept so the centre duration can be recomputed when either
     * side changes; both start at 0.
     */
    private long leftValue;
    private long rightValue;

    private ContainerListener containerListener;

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Child views exist only once inflation has finished, so the lookups happen here and not in
     * the constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findSeekBar();
        if (seekBar == null) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }
        bindViews();
        if (leftText == null
                || centerText == null
                || rightText == null) {
            throw new IllegalStateException("You should container textview to display infos");
        }

        seekBar.addRangeListener(rangeListener);
    }

    /**
     * Only direct children are searched, and the first RangeSeekBar found wins.
     */
    private void findSeekBar() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof RangeSeekBar) {
                seekBar = (RangeSeekBar) child;
                break;
            }
        }
    }

    private void bindViews() {
        leftText = findViewById(R.id.rangebar_container_lefttext);
        leftText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        leftText.getPaint().setAntiAlias(true);
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the left cursor first matters, because the dialog callback's
                // setCursorValue writes to whichever cursor is selected.
                seekBar.setCursorStatus(RangeSeekBar.CursorStatus.LEFT);
                int leftValue = seekBar.getLeftCursorValue();
                int rightValue = seekBar.getRightCursorValue();
                // Picker bounds keep the 1000 gap: from 0 to 1000 below the right value, opening
                // at the current left value.
                showRangeDialog(true, 0, rightValue - 1000, leftValue);
                if (containerListener != null) {
                    containerListener.onCursorSelected(true);
                }
            }
        });
        centerText = findViewById(R.id.rangebar_container_centertext);
        rightText = findViewById(R.id.rangebar_container_righttext);
        rightText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rightText.getPaint().setAntiAlias(true);
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                seekBar.setCursorStatus(RangeSeekBar.CursorStatus.RIGHT);

                int leftValue = seekBar.getLeftCursorValue();
                int rightValue = seekBar.getRightCursorValue();
                // Bounds run from 1000 above the left value up to the bar's max, opening at the
                // current right value.
                showRangeDialog(false, leftValue + 1000, seekBar.getMax(), rightValue);
                if (containerListener != null) {
                    containerListener.onCursorSelected(false);
                }
            }
        });
    }

    private void showRangeDialog(final boolean isLeft, final int min, final int max, final int value) {
        TimePickerDialog dialog = new TimePickerDialog(getContext());
        dialog.setTime(min, max, value);
        dialog.setOnTimeSelectedListener(new TimePickerDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(long selectedValue) {
                // Only right-hand picks pass through TimeSnap.snapToGrid, with the dialog's upper
                // bound.
                selectedValue = (isLeft) ? selectedValue : TimeSnap.snapToGrid(selectedValue, max);
                seekBar.setCursorValue((int) selectedValue, true);
                if (containerListener != null) {
                    // Only picker selections reach onCursorMoved; drags on the bar do not.
                    containerListener.onCursorMoved(isLeft, (int) selectedValue);
                }
            }
        });
        dialog.show();
    }

    /**
     * Values are truncated to tenths of a second before formatting, and the bar's max decides
     * whether an hour field appears.
     */
    private RangeSeekBar.OnRangeChangeListener rangeListener = new RangeSeekBar.OnRangeChangeListener() {
        @Override
        public void onLeftChanged(RangeSeekBar rangeSeekBar, long left, boolean isFromUser) {
            leftValue = left;
            long max = seekBar == null ? left : seekBar.getMax();
            leftText.setText(
                    formatTime(leftValue / 100 * 100, max / 100 * 100));
            // Each side is truncated to tenths before subtracting, e.g. left 1250 and right 4380
            // give (43 - 12) * 100 = 3100, shown as 3.1s.
            long center = (rightValue / 100 - leftValue / 100) * 100;
            String centerString = formatDuration(center);
            centerText.setText(centerString);
        }

        @Override
        public void onRightChanged(RangeSeekBar rangeSeekBar, long right, boolean isFromUser) {
            rightValue = right;
            long max = seekBar == null ? right : seekBar.getMax();
            rightText.setText(
                    formatTime(rightValue / 100 * 100, max / 100 * 100));
            long center = (rightValue / 100 - leftValue / 100) * 100;
            String centerString = formatDuration(center);
            centerText.setText(centerString);
        }
    };

    /**
     * E.g. 3723400 with a max over one hour gives 1:02:03.4, while 65400 with max 60000 gives
     * 1:05.4, with minutes unpadded when there is no hour field. The last digit is tenths of a
     * second.
     */
    public static String formatTime(long ms, long max) {
        StringBuilder text = new StringBuilder();

        boolean showHour = max > 60 * 60 * 1000;
        int hour = (int) (ms / (60 * 60 * 1000));
        int min = (int) (ms / (60 * 1000)) % 60;
        int sec = (int) (ms / 1000) % 60;
        int mSec = (int) (ms / 100) % 10;
        if (showHour) {
            text.append(hour).append(':');
        }
        if (showHour && min < 10) {
            text.append(0);
        }
        text.append(min).append(':');
        if (sec < 10) {
            text.append(0);
        }
        text.append(sec).append('.').append(mSec);
        return text.toString();
    }

    /**
     * Hours and minutes are left out while zero, but minutes stay once hours show: 3723400 gives
     * 1h2m3.4s, 3605000 gives 1h0m5.0s and 3100 gives 3.1s.
     */
    public static String formatDuration(long ms) {
        StringBuilder text = new StringBuilder();
        int hour = (int) (ms / (60 * 60 * 1000));
        int min = (int) (ms / (60 * 1000)) % 60;
        int sec = (int) (ms / 1000) % 60;
        int mSec = (int) ((ms / 100) % 10);
        if (hour > 0) {
            text.append(hour).append('h');
        }
        if (hour > 0 || min > 0) {
            text.append(min).append('m');
        }
        text.append(sec).append('.').append(mSec).append('s');
        return text.toString();
    }

    /**
     * Set container listener.
     *
     * @param containerListener
     */
    public void setRangeSeekBarContainerListener(ContainerListener containerListener) {
        this.containerListener = containerListener;
    }

    /**
     * onCursorSelected fires when a time label is tapped, before any pick is made; onCursorMoved
     * fires after a pick with the value written to the bar, and isLeft is true for the left
     * cursor.
     */
    public interface ContainerListener {

        void onCursorMoved(boolean isLeft, int timeValue);

        void onCursorSelected(boolean isLeft);
    }
}
