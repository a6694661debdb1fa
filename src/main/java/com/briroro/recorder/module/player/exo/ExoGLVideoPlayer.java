/*
 * Combines a FenixExoGLVideoView and an ExoGLMediaController, inflated from one layout, with the
 * show/hide and progress logic of VideoControllerBase. Player events first reach private handler
 * fields, which update the controller or playState and then forward to whichever client listener
 * is set, so clients can register listeners at any time. Controller input flows the other way:
 * pause clicks go to the client play listener, and seek bar drags call seekTo, which adjusts
 * playState and refreshes the progress display through onProgressTick. playState is shared with
 * the base class and decides what getCurrentPosition reports.
 */
package com.briroro.recorder.module.player.exo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ExoMediaPlayer;
import com.briroro.recorder.VideoControllerBase;
import com.briroro.recorder.module.player.controller.ExoGLMediaController;

public class ExoGLVideoPlayer extends VideoControllerBase {
    private FenixExoGLVideoView videoView;
    private ExoGLMediaController controller;
    protected ExoMediaPlayer.OnPreparedListener preparedListener;
    protected ExoMediaPlayer.OnCompletionListener completionListener;
    protected ExoMediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    protected FenixExoGLVideoView.VideoViewSizeListener videoViewSizeListener;
    protected ExoMediaPlayer.OnErrorListener errorListener;
    protected OnClickListener playClickListener;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    public ExoGLVideoPlayer(Context context) {
        this(context, null);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The handler fields passed below are already assigned here, because field initializers run
     * after super(...) returns and before the constructor body calls initView.
     */
    private void initView() {
        View.inflate(getContext(), R.layout.fenix_exo_gl_player, this);
        videoView = findViewById(R.id.local_player_video_view);
        videoView.setOnPreparedListener(this.preparedHandler);
        videoView.setOnCompletionListener(this.completionHandler);
        videoView.setOnVideoSizeChangedListener(this.videoSizeHandler);
        videoView.setOnVideoViewSizeChangedListener(this.videoViewSizeHandler);
        videoView.setOnErrorListener(this.errorHandler);
        controller = findViewById(R.id.local_player_controller);
        controller.setOnPauseClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore clicks while the controller fade animation is running
                if (null != fadeAnimator && !fadeAnimator.isRunning()) {
                    if (playClickListener != null)
                        playClickListener.onClick(v);
                }
            }
        });
        // Each callback does its own work first and then forwards to seekBarListener if one is
        // set.
        controller.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only user drags seek; programmatic progress changes report fromUser false and
                // are only forwarded.
                if (fromUser) {
                    seekTo(progress);
                }
                if (seekBarListener != null)
                    seekBarListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the controller is shown with showForDelay(0), queued message 2
                // is removed from uiHandler and userInteracting marks the drag as in progress.
                showForDelay(0);
                userInteracting = true;
                uiHandler.removeMessages(2);
                if (seekBarListener != null)
                    seekBarListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userInteracting = false;
                // After the drag, the controller is shown with a delay of 3000 if playback
                // continues, or 0 if it is paused.
                showForDelay(isPlaying() ? 3000 : 0);
                if (seekBarListener != null)
                    seekBarListener.onStopTrackingTouch(seekBar);
            }
        });

    }

    /**
     * A null or empty path is ignored and never reaches the view.
     */
    public void setVideoPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        videoView.setVideoPath(path);
    }

    @Override
    public int getUpdatePlayTime() {
        return 20;
    }

    public void start() {
        // playState is set before starting, so getCurrentPosition no longer reports the full
        // duration left over from a completed run.
        playState = 2;
        videoView.start();
        showWithAutoHide();
    }

    public void pause() {
        videoView.pause();
        showForDelay(0);
    }

    public void releasePlayer() {
        // Removes queued message 2, the same one cleared when a drag starts, before pausing and
        // releasing the view.
        uiHandler.removeMessages(2);
        videoView.pause();
        videoView.release();
    }

    public void stopPlayback() {
        videoView.stopPlayback();
        videoView.pause();
    }

    /**
     * For example, once a 10000 ms clip completes, this returns 10000 even if the view reports a
     * smaller position, until start or seekTo moves playState off 3.
     */
    public int getCurrentPosition() {
        int pos = videoView.getCurrentPosition();
        // once playback completed, report the full duration
        return playState == 3 ? getDuration() : pos;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    /**
     * Seeking after completion moves playState from 3 to 4, so getCurrentPosition reports the
     * view's position again, and onProgressTick refreshes the controller right away instead of
     * waiting for the next tick.
     */
    public void seekTo(int msec) {
        videoView.seekTo(msec);
        if (playState == 3) {
            playState = 4;
        }
        onProgressTick();
    }

    @Override
    public void onShown() {
        controller.setPlayState(isPlaying());
    }

    @Override
    public void onProgressTick() {
        // Reads position, duration and buffer percentage from the view and pushes all three to the
        // controller in one call.
        int current = getCurrentPosition();
        int duration = getDuration();
        int percent = videoView.getBufferPercentage();
        controller.updateProgress(current, duration, percent);
    }

    @Override
    public View getMediaController() {
        return controller;
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    private ExoMediaPlayer.OnPreparedListener preparedHandler = new ExoMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(ExoMediaPlayer mp) {
            // The seek bar maximum is the player's duration cast to int, so seek bar progress
            // values are the same positions that are passed to seekTo.
            if (null != controller) {
                controller.setMax((int) mp.getDuration());
                controller.setVisibility(View.VISIBLE);
            }
            showForDelay(0);
            if (preparedListener != null)
                preparedListener.onPrepared(mp);
        }
    };

    public void setOnPreparedListener(ExoMediaPlayer.OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    private ExoMediaPlayer.OnCompletionListener completionHandler = new ExoMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(ExoMediaPlayer mp) {
            // Marks completion so that getCurrentPosition returns the duration until seekTo or
            // start changes playState.
            playState = 3;
            if (completionListener != null)
                completionListener.onCompletion(mp);
        }
    };

    public void setOnCompletionListener(ExoMediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    private ExoMediaPlayer.OnVideoSizeChangedListener videoSizeHandler = new ExoMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoMediaPlayer mp, int width,
                int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (videoSizeListener != null)
                videoSizeListener.onVideoSizeChanged(mp, width, height,unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    };

    public void setOnVideoSizeChangedListener(ExoMediaPlayer.OnVideoSizeChangedListener videoSizeListener) {
        this.videoSizeListener = videoSizeListener;
    }

    public void setOnVideoViewSizeChangedListener(FenixExoGLVideoView.VideoViewSizeListener viewSizeListener){
        this.videoViewSizeListener = viewSizeListener;
    }

    private FenixExoGLVideoView.VideoViewSizeListener videoViewSizeHandler = new FenixExoGLVideoView.VideoViewSizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            if (videoViewSizeListener != null)
                videoViewSizeListener.onSizeChanged(width, height);
        }
    };

    private ExoMediaPlayer.OnErrorListener errorHandler = new ExoMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(ExoMediaPlayer mp, Exception what) {
            // With no client listener, the error is reported as not handled.
            return errorListener != null && errorListener.onError(mp, what);
        }
    };

    public void setOnErrorLietener(ExoMediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOnPlayBtnClickListener(OnClickListener listener) {
        this.playClickListener = listener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        this.seekBarListener = l;
    }

}
