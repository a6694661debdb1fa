/*
 * Base class for playback control bars that writes playback position, buffer progress and time
 * text into views its subclass supplies. Subclasses return the seek bar, the two time labels and
 * the pause button, and choose whether times show tenths of a second; every update skips a view
 * that comes back null. Times are in milliseconds, and the seek bar is expected to use the
 * duration in milliseconds as its max so position and buffer values can be set on it directly.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

public abstract class PlaybackControlBase extends FrameLayout {
    public Context context;
    /**
     * One buffer reused for every formatted time; formatTime() clears it first so results never
     * pile up.
     */
    private StringBuilder timeBuilder;
    private Formatter formatter;

    public PlaybackControlBase(Context context) {
        this(context, null);
    }

    public PlaybackControlBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaybackControlBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        timeBuilder = new StringBuilder();
        formatter = new Formatter(timeBuilder, Locale.getDefault());
        setFitsSystemWindows(true);
    }

    /**
     * 更新播放时长进度
     */
    public void updateProgress(int position, int duration, int bufPercent) {
        // Nothing is updated while the duration is unknown or zero. The buffer amount is computed
        // in long arithmetic so a long duration multiplied by a percent up to 100 cannot overflow
        // int before the division.
        if (duration <= 0) {
            return;
        }
        // The bar's max is the duration in ms, so the buffer percent is scaled to it (45% of 60000 -> 27000).
        updateSeekBar(position, (int) (1L * duration * bufPercent / 100));
        updateTimeLabels(position, duration);
    }

    /**
     * 更新时长显示
     */
    public void updateTimeLabels(int position, int duration) {
        TextView total = getTotalTimeTextView();
        if (total != null) {
            total.setText(formatTime(duration));
        }
        TextView played = getPlayTimeTextView();
        if (played != null) {
            played.setText(formatTime(position));
        }
    }

    /**
     * 更新SeekBar进度条
     */
    public void updateSeekBar(int position, int bufPercent) {
        // The second argument is already an absolute secondary progress in the bar's units, not a
        // percent.
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(position);
            seekBar.setSecondaryProgress(bufPercent);
        }
    }

    /**
     * 格视频时长显示格式
     */
    public String formatTime(final int time) {
        // Splits milliseconds into tenths, seconds, minutes and hours, then clears the shared
        // buffer before formatting. For 3725400 ms: tenths 4, seconds 5, minutes 2, hours 1,
        // giving "1:02:05.4" with tenths or "1:02:05" without; 65000 ms gives "01:05". Minutes
        // wrap at 60 because hours are shown separately.
        int millis = time / 100 % 10;
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        //time number to  00:00 or 00:00:00 format
        timeBuilder.setLength(0);
        if (showMillis()) {
            if (hours > 0) {
                return formatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, millis).toString();
            } else {
                return formatter.format("%02d:%02d.%1d", minutes, seconds, millis).toString();
            }
        } else {
            if (hours > 0) {
                return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
            } else {
                return formatter.format("%02d:%02d", minutes, seconds).toString();
            }
        }
    }

    /**
     * Set the max value of SeekBar
     */
    public void setMax(int max) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setMax(max);
        }
    }

    /**
     * Get the max value of SeekBar
     */
    public int getMax() {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            return seekBar.getMax();
        }
        // -1 tells the caller there is no seek bar to read.
        return -1;
    }

    /**
     * True selects the formats with a tenths-of-a-second digit.
     */
    protected abstract boolean showMillis();

    /**
     * 暂停/播放按钮
     *
     * @return 播放图标
     */
    protected abstract ImageView getPauseButton();

    /**
     * 视频播放当前时长TextView
     *
     * @return TextView 播放当前时长
     */
    protected abstract TextView getPlayTimeTextView();

    /**
     * 视频播放总时长TextView
     *
     * @return TextView 总时长
     */
    protected abstract TextView getTotalTimeTextView();

    /**
     * 设置给播放按钮 Setup the ClickListener to play button
     *
     * @param listener the ClickListener
     */
    public void setOnPauseClickListener(View.OnClickListener listener) {
        ImageView pauseButton = getPauseButton();
        if (pauseButton != null) {
            pauseButton.setOnClickListener(listener);
        }
    }

    /**
     * Setup the ChangeListener to slider bar
     *
     * @param listener the ChangeListener
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        SeekBar seekBar = getProgressSeekBar();
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(listener);
        }
    }

    /**
     * 拖动进度条
     *
     * @return SeekBar
     */
    protected abstract SeekBar getProgressSeekBar();
}
