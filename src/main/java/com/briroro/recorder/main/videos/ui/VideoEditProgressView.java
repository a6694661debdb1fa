/*
 * Shows an overlay with a circular progress indicator, a text label and a cancel button above the
 * views beneath it while a video edit runs. The show, hide, progress and text setters may be
 * called from any thread. Each routes its view update through runOnUiThread, which runs it at once
 * on the main thread and otherwise posts it to this view. Showing the view resets progress to 0
 * and re-enables the cancel button. The button disables itself after one tap, so each showing
 * allows a single cancel.
 */
package com.briroro.recorder.main.videos.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.main.videos.merge.functions.common.saving.CircleProgressView;

/**
 * Progress view of editing a video.
 * Loading animation and cancel button included.
 */
public class VideoEditProgressView extends FrameLayout {

    private View cancelButton;

    private CircleProgressView progressView;

    private Context context;

    private TextView progressText;

    /**
     * Set by setOnCancelClickListener and may stay null, in which case a cancel tap only disables
     * the button.
     */
    private View.OnClickListener cancelClickListener;

    @SuppressWarnings("all")
    public VideoEditProgressView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("all")
    public VideoEditProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("all")
    public VideoEditProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(context);
    }

    /**
     * Inflates the layout into this FrameLayout and looks up its three child views. The cancel
     * handler is wired here once and reads cancelClickListener at tap time, so setting the
     * listener later still takes effect.
     */
    private void initView(Context context) {
        inflate(context, R.layout.fenix_share_cutting_layout, this);
        cancelButton = findViewById(R.id.share_cutting_cancel);
        progressView = findViewById(R.id.share_cutting_progress);
        progressText = findViewById(R.id.cutting_progress_text);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelClickListener != null) {
                    cancelClickListener.onClick(v);
                }
                // Disabled after the listener runs so repeated taps cannot send more cancels;
                // setVisibility(VISIBLE) turns it back on.
                cancelButton.setEnabled(false);
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // Each time the view becomes visible it starts from an empty ring, whatever percent
            // the previous run reached.
            progressView.setProgress(0);
            cancelButton.setEnabled(true);
        }
    }

    public void setProgressText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(text);
            }
        });
    }

    public void setProgressText(final int textRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(textRes);
            }
        });
    }

    public void setProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(percent);
            }
        });
    }

    public void show() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }

    public void hide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        });
    }

    /**
     * Off the main thread, View.post queues the runnable on the main thread's message queue. On
     * the main thread the update runs synchronously, so the view reflects it as soon as the call
     * returns.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(runnable);
        } else {
            runnable.run();
        }
    }

    public void setOnCancelClickListener(OnClickListener cancelClickListener) {
        this.cancelClickListener = cancelClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consume all touches so they don't reach the views below
        return true;
    }
}
