/*
 * Inflates a fixed controller layout into itself at construction and hands its play/pause button,
 * seek bar and current and total time labels to PlaybackControlBase through the overridden
 * getters. setPlayState swaps the button image between the pause and play drawables, and
 * showMillis reports true.
 */
package com.briroro.recorder.module.player.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.PlaybackControlBase;

public class ExoGLMediaController extends PlaybackControlBase {
    private ImageView pauseButton;
    private SeekBar progressSeekBar;
    private TextView playTimeTextView;
    private TextView totalTimeTextView;

    public ExoGLMediaController(Context context) {
        this(context, null);
    }

    public ExoGLMediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains here, so the child views are inflated and looked up once per
     * instance, after the base constructor returns.
     */
    public ExoGLMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        View.inflate(context, R.layout.fenix_exo_gl_controller,this);
        pauseButton = findViewById(R.id.exo_gl_controller_play_btn);
        progressSeekBar = findViewById(R.id.exo_gl_controller_progress);
        playTimeTextView = findViewById(R.id.exo_gl_controller_cur_time);
        totalTimeTextView = findViewById(R.id.exo_gl_controller_total_time);
    }

    /**
     * Passing true shows the pause image and false the play image; the button must already be
     * found, which initView does in the constructor.
     */
    public void setPlayState(boolean playing) {
        pauseButton.setImageResource(playing
            ? R.drawable.fenix_video_edit_controller_pause_selector
            : R.drawable.fenix_video_edit_controller_play_selector);
    }

    @Override
    public ImageView getPauseButton() {
        return pauseButton;
    }

    @Override
    public TextView getTotalTimeTextView() {
        return totalTimeTextView;
    }

    @Override
    public TextView getPlayTimeTextView() {
        return playTimeTextView;
    }

    @Override
    public SeekBar getProgressSeekBar() {
        return progressSeekBar;
    }

    @Override
    public boolean showMillis() {
        return true;
    }
}
