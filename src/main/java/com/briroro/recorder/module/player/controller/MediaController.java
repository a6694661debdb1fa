/*
 * A playback controller whose child views come from the layout that contains it rather than one it
 * inflates itself, so every view field stays null until onFinishInflate looks the views up by id.
 * It hands the pause button, seek bar and time labels to PlaybackControlBase through the getters.
 * Each action setter attaches a click handler to an optional view and shows or hides that view
 * depending on whether a handler is given. showMillis reports false.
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

public class MediaController extends PlaybackControlBase {
    private ImageView pauseButton;
    private SeekBar progressSeekBar;
    private TextView playTimeTextView;
    private TextView totalTimeTextView;
    private View infoView;
    private View backView;
    private View cutView;
    private View shareView;
    private View deleteView;

    public MediaController(Context context) {
        this(context, null);
    }

    public MediaController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * findViewById returns null for any id missing from the inflated children, and only
     * setPlayBtnVisibility checks for that.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backView = findViewById(R.id.media_controller_back);
        cutView = findViewById(R.id.media_controller_cut);
        shareView = findViewById(R.id.media_controller_share);
        deleteView = findViewById(R.id.media_controller_delete);
        pauseButton = findViewById(R.id.media_controller_pause);
        progressSeekBar = findViewById(R.id.media_controller_progress);
        playTimeTextView = findViewById(R.id.media_controller_cur_time);
        totalTimeTextView = findViewById(R.id.media_controller_total_time);
        infoView = findViewById(R.id.media_controller_info);
    }

    /**
     * Shows the pause image while playing and the play image otherwise, and assumes
     * onFinishInflate has already found the button.
     */
    public void setPlayState(boolean playing) {
        pauseButton.setImageResource(playing
            ? R.drawable.fenix_media_controller_pause_selector
            : R.drawable.fenix_media_controller_play_selector);
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the button keeps its space in the layout and the
     * views around it do not move.
     */
    public void setPlayBtnVisibility(boolean show) {
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : INVISIBLE);
        }
    }

    /**
     * All five action setters follow one rule: a null listener hides the view with GONE and clears
     * its handler, and a non-null one shows it and attaches the handler. Each must be called after
     * onFinishInflate, since the view is not checked for null.
     */
    public void setOnInfoClickListener(View.OnClickListener clickListener) {
        infoView.setVisibility(null == clickListener ? GONE : VISIBLE);
        infoView.setOnClickListener(clickListener);
    }

    public void setOnBackClickListener(View.OnClickListener clickListener) {
        backView.setVisibility(null == clickListener ? GONE : VISIBLE);
        backView.setOnClickListener(clickListener);
    }

    public void setOnCutClickListener(View.OnClickListener clickListener) {
        cutView.setVisibility(null == clickListener ? GONE : VISIBLE);
        cutView.setOnClickListener(clickListener);
    }

    public void setOnShareClickListener(View.OnClickListener clickListener) {
        shareView.setVisibility(null == clickListener ? GONE : VISIBLE);
        shareView.setOnClickListener(clickListener);
    }

    public void setOnDeleteClickListener(View.OnClickListener clickListener) {
        deleteView.setVisibility(null == clickListener ? GONE : VISIBLE);
        deleteView.setOnClickListener(clickListener);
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
        return false;
    }
}
