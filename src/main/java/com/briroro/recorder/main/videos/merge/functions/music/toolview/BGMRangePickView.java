/*
 * Lets the user preview a background music file and pick a start and end range on it, as a
 * LinearLayout holding a range seek bar, a play button and two time labels. setDataSource builds
 * and prepares an AudioPlayer, and its duration becomes the seek bar maximum. Cursor events feed
 * back into the player: left-cursor drags pause, set the player range and resume, right-cursor
 * drags move the end position, and needle drags seek. While playing, a tick listener refreshes the
 * needle and labels, and every view update goes through runOnUiThread so it can be called from any
 * thread.
 */
package com.briroro.recorder.main.videos.merge.functions.music.toolview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AudioPlayer;
import com.briroro.recorder.DurationFormat;
import com.briroro.recorder.MergeEventReporter;
import com.briroro.recorder.TickDispatcher;
import com.briroro.recorder.ToastUtils;

/**
 * BGM 音乐选区的选择 view
 */

public class BGMRangePickView extends LinearLayout implements RangeSeekBar.CursorListener {
    // view
    private TextView curPositionText, durationText;
    private RangeSeekBar rangeSeekBar;
    private ImageView playButton;

    // data and res
    private String dataSource;
    private AudioPlayer audioPlayer;
    /**
     * Track length in milliseconds. It is 0 when no track is loaded or preparing failed, and it
     * feeds the seek bar maximum and the duration label.
     */
    private int musicDurationMs;
    private DurationFormat timeFormatter = new DurationFormat(DurationFormat.TimeScale.MS);
    private TickDispatcher tickDispatcher = new TickDispatcher();

    /**
     * Registered only while playing (see updatePlayButton). Each tick copies the player's position
     * and duration to the view without animation. It returns false while playing and true once
     * playback has stopped; what the dispatcher does with that result is up to TickDispatcher.
     */
    private TickDispatcher.TickListener tickListener = new TickDispatcher.TickListener(200, 200) {
        @Override
        public boolean onTick(Object tick) {
            if (isPlaying()) {
                int curPos = audioPlayer != null ? audioPlayer.getCurrentPosition() : 0;
                int duration = audioPlayer != null ? audioPlayer.getDuration() : 0;
                updatePosition(curPos, duration, false);

                return false;
            }

            return true;
        }
    };

    /**
     * Runs when playback reaches its end. It pauses and rewinds to the left cursor, so the next
     * play press starts again at the beginning of the selected range.
     */
    private AudioPlayer.PlayCompleteListener preparedListener = new AudioPlayer.PlayCompleteListener() {
        @Override
        public void onPlayComplete(AudioPlayer player) {
            // seek to left cursor
            int leftValue = rangeSeekBar.getLeftCursorValue();
            player.pause();
            player.seekTo(leftValue);

            updatePlayButton();
            showPosition(leftValue, musicDurationMs);
        }
    };

    /**
     * Does its work on the UI thread. The range is read before reloadPlayer because reloading
     * replaces the player and moves the needle back to 0. The range is reapplied only when the new
     * player prepared; otherwise audioPlayer is null and the bar keeps its cursors.
     */
    private AudioPlayer.ErrorListener errorListener = new AudioPlayer.ErrorListener() {
        @Override
        public void onError(AudioPlayer player, Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePlayButton();
                    showPosition(rangeSeekBar.getLeftCursorValue(), musicDurationMs);
                    ToastUtils.showLongToast(R.string.fenix_play_audio_error);
                    Pair<Integer, Integer> range = getRange();
                    reloadPlayer();
                    if (audioPlayer != null) {
                        setRange(range);
                    }
                }
            });
        }
    };

    /**
     * Set at the start of any cursor drag, but only the end of a left-cursor drag reads it to
     * resume playback.
     */
    private boolean wasPlayingBeforeDrag = false;

    public BGMRangePickView(Context context) {
        this(context, null);
    }

    public BGMRangePickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BGMRangePickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The layout must be inflated before initViews looks up its children by id.
        inflate(context, R.layout.fenix_video_edit_bgm_range_pick_view, this);
        initViews();
    }

    private void initViews() {
        curPositionText = findViewById(R.id.cur_position);
        durationText = findViewById(R.id.duration);

        rangeSeekBar = findViewById(R.id.range_seek);
        rangeSeekBar.addCursorListener(this);
        rangeSeekBar.setLabelFormat(timeFormatter);

        playButton = findViewById(R.id.play_btn);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pausePlaying();
                } else {
                    startPlaying();
                }

                // report event
                MergeEventReporter.reportAddBgmMusicPlayClick();
            }
        });

        // Shows zero position and duration until a data source is set and prepared.
        showPosition(0, 0);
    }

    /**
     * Keeps the icon and the tick registration in step with the real player state, so it is called
     * after every start, pause, completion and error. A missed call would leave ticks running or
     * the needle frozen.
     */
    private void updatePlayButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    playButton.setImageResource(R.drawable.fenix_bgm_pause_selector);
                    tickDispatcher.register(tickListener);
                } else {
                    playButton.setImageResource(R.drawable.fenix_bgm_play_selector);
                    tickDispatcher.unregister(tickListener);
                }
            }
        });
    }

    private void runOnUiThread(Runnable action) {
        // On the main thread the action runs inline; from any other thread it is posted to this
        // view's queue.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            action.run();
        } else {
            post(action);
        }
    }

    private void showPosition(final int position, final int duration) {
        updatePosition(position, duration, true);
    }

    /**
     * animate is false for the periodic tick updates and true for the jumps made through
     * showPosition.
     */
    private void updatePosition(final int position, final int duration, final boolean animate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curPositionText.setText(timeFormatter.format(position));
                durationText.setText(timeFormatter.format(duration));
                rangeSeekBar.setNeedleCursorValue(position, animate);
                rangeSeekBar.invalidate();
            }
        });
    }

    /**
     * Replaces any existing player. setRange and setAudioVolume leave the player untouched while
     * it is null, so they need a prepared source first.
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
        reloadPlayer();
    }

    public void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    public Pair<Integer, Integer> getRange() {
        return new Pair<>(rangeSeekBar.getLeftCursorValue(), rangeSeekBar.getRightCursorValue());
    }

    /**
     * A null range is ignored. Example: (5000, 20000) puts the cursors at 5000 and 20000 ms, moves
     * the needle to 5000 and passes the range on to the player.
     */
    public void setRange(Pair<Integer, Integer> range) {
        if (range != null) {
            rangeSeekBar.setLeftCursorValue(range.first);
            rangeSeekBar.setRightCursorValue(range.second);
            rangeSeekBar.postInvalidate();

            showPosition(range.first, musicDurationMs);

            if (audioPlayer != null) {
                audioPlayer.setRange(range, true);
            }
        }
    }

    public long getMusicDurationMs() {
        return musicDurationMs;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Disabling stops playback first, so no audio keeps playing behind a disabled control.
        if (!enabled) {
            pausePlaying();
        }

        playButton.setEnabled(enabled);
        rangeSeekBar.setEnabled(enabled);
        // Both labels get the same color in each state; the second line only writes the condition
        // negated.
        curPositionText.setTextColor(enabled ? 0xff585858 : 0xffdddddd);
        durationText.setTextColor(!enabled ? 0xffdddddd : 0xff585858);
    }

    /**
     * The old player is released before a new one is created, so only one player holds the source
     * at a time.
     */
    private void reloadPlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }

        audioPlayer = new AudioPlayer();
        audioPlayer.setDataSource(dataSource);

        // On failure the player is dropped, the duration is zeroed and an error toast is shown,
        // leaving every player call in this class a no-op.
        if (audioPlayer.prepare()) {
            audioPlayer.setPlayCompleteListener(preparedListener);
            audioPlayer.setErrorListener(errorListener);

            musicDurationMs = audioPlayer.getDuration();
            rangeSeekBar.setMax(musicDurationMs);
            showPosition(0, musicDurationMs);
        } else {
            audioPlayer.release();
            audioPlayer = null;
            musicDurationMs = 0;
            ToastUtils.showLongToast(R.string.fenix_play_audio_error);

            showPosition(0, 0);
        }
    }

    private void startPlaying() {
        if (audioPlayer != null) {
            audioPlayer.start();
            updatePlayButton();

            // The position is read after start, so the needle shows where the player actually
            // resumed.
            showPosition(audioPlayer.getCurrentPosition(), musicDurationMs);
        }
    }

    private void pausePlaying() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            updatePlayButton();
        }
    }

    private boolean isPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    private void releasePlayer() {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The player is released on detach, and the tick listener is removed so ticks stop
        // updating this view.
        releasePlayer();

        if (tickDispatcher != null) {
            tickDispatcher.unregister(tickListener);
        }
    }

    @Override
    public void onCursorValueChanged(RangeSeekBar bar, RangeSeekBar.CursorType cursorType, int curValue, boolean fromUser) {
        // Changes not made by the user are ignored; of the user changes, only needle moves seek
        // the player.
        if (fromUser) {
            if (RangeSeekBar.CursorType.NEEDLE.equals(cursorType)) {
                if (audioPlayer != null) {
                    audioPlayer.seekTo(curValue);
                }

                // While playing, the tick listener already updates the labels, so only a paused
                // player needs an explicit refresh.
                if (!isPlaying()) {
                    showPosition(curValue, musicDurationMs);
                }
            }
        }
    }

    @Override
    public void onCursorDragStart(RangeSeekBar bar, RangeSeekBar.CursorType cursorType) {
        wasPlayingBeforeDrag = isPlaying();

        // Only a left drag pauses, because the start of playback is about to move; right and
        // needle drags let playback continue.
        if (RangeSeekBar.CursorType.LEFT.equals(cursorType)) {
            pausePlaying();
        }
    }

    @Override
    public void onCursorDragEnd(RangeSeekBar bar, RangeSeekBar.CursorType cursorType) {
        int leftValue = bar.getLeftCursorValue();
        int rightValue = bar.getRightCursorValue();

        // A left drag end resets the player range to the new cursors, puts the needle on the left
        // cursor and resumes only if audio was playing when the drag began.
        if (RangeSeekBar.CursorType.LEFT.equals(cursorType)) {
            if (audioPlayer != null) {
                audioPlayer.setRange(leftValue, rightValue, true);
            }

            showPosition(leftValue, musicDurationMs);

            if (wasPlayingBeforeDrag) {
                startPlaying();
            }
        } else if (RangeSeekBar.CursorType.RIGHT.equals(cursorType)) {
            int needleValue = bar.getNeedleCursorValue();

            if (audioPlayer != null) {
                audioPlayer.setEndPosition(rightValue);
                // Example: right cursor dropped at 30000 with the needle at 45000 makes the player
                // seek to 30000. With the needle at 12000 and the player paused, it seeks to 12000
                // instead; a playing player is left where it is.
                if (needleValue >= rightValue) {
                    // 当前进度超出所选取的音频范围时，强制 seek 到右侧 cursor
                    audioPlayer.seekTo(rightValue);

                } else {
                    if (!isPlaying()) {
                        // 未播放时 seek 到指针所在位置
                        audioPlayer.seekTo(needleValue);
                    }
                }
            }

            // The needle label is refreshed with the value read before any seek.
            showPosition(needleValue, musicDurationMs);
        }
    }
}
