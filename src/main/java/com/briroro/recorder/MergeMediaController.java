/*
 * Control bar for a merged sequence of clips. It drives a MergeRender with a play button, time
 * labels, a section-marked seek bar, a full-screen button and a mask that blocks the controls.
 * Render progress callbacks move the bar, user drags seek the render, and every bar change,
 * programmatic or not, is forwarded to an optional PlaybackProgressListener. reset pulls the total
 * duration and per-item durations from the render so the bar's range and section marks match the
 * sequence. Unlike the edit preview controller, the play tap asks the render for its current
 * status instead of caching it.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.player.ui.SectionMarkSeekBar;

import java.util.Formatter;
import java.util.Locale;

public class MergeMediaController extends ControllerFrameLayout implements SeekBar.OnSeekBarChangeListener, VideoControlListener {

    /**
     * Receives every seek bar change, including those driven by render progress (with fromUser
     * false), not only user drags.
     */
    private PlaybackProgressListener progressListener;

    /**
     * Covers the controls while the controller is disabled; see setControllerEnable.
     */
    private View maskView;

    private ImageView playButton;
    private TextView curTimeView;
    private TextView totalTimeView;
    private SectionMarkSeekBar progressBar;
    private ImageView fullScreenButton;

    public Context context;

    private StringBuilder builder;
    private Formatter formatter;

    private MergeRender render;

    public MergeMediaController(Context context) {
        this(context, null);
    }

    public MergeMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MergeMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        builder = new StringBuilder();
        formatter = new Formatter(builder, Locale.getDefault());
        setFitsSystemWindows(true);
        initViews();
    }

    protected void initViews() {
        inflate(context, R.layout.fenix_merge_video_and_image_controller, this);
        playButton =  findViewById(R.id.merge_media_controller_play_btn);
        playButton.setOnClickListener(v -> onPlayClick(v));
        curTimeView =  findViewById(R.id.merge_media_controller_cur_time);
        totalTimeView =  findViewById(R.id.merge_media_controller_total_time);
        progressBar =  findViewById(R.id.merge_media_controller_progress);
        progressBar.setOnSeekBarChangeListener(this);
        fullScreenButton =  findViewById(R.id.merge_media_controller_full_screen);
        maskView = findViewById(R.id.merge_media_controller_mask);
    }

    /**
     * Reads the status straight from the render at tap time, so no status callback is needed
     * before the button works.
     */
    private void onPlayClick(View v) {
        if (render == null) {
            return;
        }
        int status = render.getStatus();
        if (status == MergeRender.STATUS_PLAYING) {
            render.pause();
            render.updatePosition();
        } else if (status == MergeRender.STATUS_PAUSED) {
            render.start();
        } else if (status == MergeRender.STATUS_NORMAL) {
            render.start();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Forwarded before the fromUser check, so outside listeners also follow playback progress
        // and position changes set by code.
        if(progressListener != null){
            progressListener.onProgress(progress, fromUser);
        }
        if (!fromUser) {
            return;
        }

        // The range check uses progressBar's max, which reset set to the total duration in
        // milliseconds.
        if (progress < 0 || progress > progressBar.getMax() || render == null) {
            return;
        }
        render.seekToProgress(progress);
        curTimeView.setText(formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Order matters: render is stored first, because reset returns immediately when render is
     * null. The status listener is then added, and finally the bar is moved to the render's
     * current progress, so a controller attached mid-playback starts at the right place.
     */
    @Override
    public void setMediaItem(MergeRender render) {
        this.render = render;
        this.render.setProgressListener((progress, fromUser) -> onRenderProgress(progress, fromUser));
        Logger.d("MergeRender", "render.getMaxProgress():" + render.getTotalDuration());
        reset();
       // Added, not replaced, so repeated setMediaItem calls register more status listeners on the
       // same render.
       this.render.addStatusListener(status -> updatePlayButton(status));
        // The resulting onProgressChanged has fromUser false, so only the outside progress
        // listener hears it and the render is not sought.
        setPosition((int) this.render.getCurrentProgress());
    }

    /**
     * Updates only the bar and the label; the render's position is left unchanged.
     */
    @Override
    public void setPosition(int position) {
        progressBar.setProgress(position);
        curTimeView.setText(formatTime(position));
    }

    public void setOnFullScreenClickListener(View.OnClickListener listener) {
        if (listener != null) {
            fullScreenButton.setOnClickListener(listener);
        }
    }

    /**
     * Passing null removes the current listener, since onProgressChanged checks for null.
     */
    public void setOnProgressListener(PlaybackProgressListener progressListener){
        this.progressListener = progressListener;
    }

    /**
     * Called from the render's progress listener; setProgress here fires onProgressChanged with
     * fromUser false.
     */
    private void onRenderProgress(int progress, boolean fromUser) {
        curTimeView.setText(formatTime(progress));
        progressBar.setProgress(progress);
    }

    /**
     * Changes only the icon; no status is kept, since onPlayClick queries the render itself.
     */
    private void updatePlayButton(int status) {
        if (status == MergeRender.STATUS_PLAYING) {
            playButton.setImageResource(R.drawable.fenix_video_edit_controller_pause_selector);
        } else if (status == MergeRender.STATUS_PAUSED) {
            playButton.setImageResource(R.drawable.fenix_video_edit_controller_play_selector);
        } else if (status == MergeRender.STATUS_NORMAL) {
            playButton.setImageResource(R.drawable.fenix_video_edit_controller_play_selector);
        }
    }

    /**
     * Can be called again to re-read the render's total duration and item durations after they
     * change. The section list gives the seek bar the clip boundaries it marks.
     */
    @Override
    public void reset() {
        if (render == null) {
            return;
        }
        progressBar.setMax((int)render.getTotalDuration());
        progressBar.setSectionList(render.getItemDurations());
        totalTimeView.setText(formatTime((int) render.getTotalDuration()));
    }

    /**
     * Same layout as in the edit preview: "m:ss.t" below an hour, "h:mm:ss.t" above. Example:
     * 125900 ms gives 125 s, minutes 2, seconds 5, tenths 1259 % 10 = 9, giving "02:05.9".
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        int mils  = (timeMs / 100) % 10;
        builder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d.%1d", hours, minutes, seconds, mils).toString();
        } else {
            return formatter.format("%02d:%02d.%1d", minutes, seconds, mils).toString();
        }
    }

    /**
     * Inverted on purpose: enabling hides the mask (GONE) and disabling shows it over the
     * controls. The visibility is set only when it actually changes.
     */
    @Override
    public void setControllerEnable(boolean enable) {
        int visibility = enable ? View.GONE : View.VISIBLE;
        if (maskView.getVisibility() != visibility) {
            maskView.setVisibility(visibility);
        }
    }
}
