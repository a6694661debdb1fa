/*
 * A video player view that wraps a video view and a media controller bar, tracking its own
 * playState alongside the view's playing flag: 2 while playing, 3 once playback completes and 4
 * after a seek out of the completed state. Once inflated, the video view's prepared, completion,
 * info and error events go first to internal listeners that update the controller and playState,
 * then to the optional external listeners stored by the setters. Seek bar drags and touch events
 * drive seeking and show or hide the controller. Views are looked up in onFinishInflate, so most
 * methods need inflation to have finished first.
 */
package com.briroro.recorder.module.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Logger;
import com.briroro.recorder.Size;
import com.briroro.recorder.VideoCodecHelper;
import com.briroro.recorder.VideoControllerBase;
import com.briroro.recorder.VideoFileInfo;
import com.briroro.recorder.module.player.controller.MediaController;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class FenixVideoPlayer extends VideoControllerBase {
    private FenixVideoView videoView;
    private MediaController mediaController;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnInfoListener infoListener;
    private FenixVideoView.OnErrorListener errorListener;
    private String videoPath;
    private Uri videoUri;

    public FenixVideoPlayer(Context context) {
        this(context, null);
    }

    public FenixVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FenixVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each touch-down toggles the controller: hidden if shown, otherwise shown with auto-hide;
        // the event still goes on to the superclass.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (controllerVisible) {
                    hideIfVisible();
                } else {
                    showWithAutoHide();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        videoView = findViewById(R.id.local_player_video_view);
        // The view calls these internal listeners, which read the external listener fields only
        // when an event fires, so external setters can be called before or after inflation.
        videoView.setOnPreparedListener(internalPreparedListener);
        videoView.setOnCompletionListener(internalCompletionListener);
        videoView.setOnInfoListener(internalInfoListener);
        videoView.setOnErrorListener(internalErrorListener);

        mediaController = findViewById(R.id.local_player_controller);
        mediaController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set from code, such as updateProgress in
                // onProgressTick, is ignored here to avoid seeking back to where playback already
                // is.
                if (fromUser) {
                    seekTo(progress);
                    // Refreshes the bar at once from the new position instead of waiting for the
                    // next tick.
                    onProgressTick();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Holding the thumb shows the controller with a delay of 0, marks userInteracting
                // and clears pending what-2 messages on uiHandler until the touch ends.
                showForDelay(0);
                userInteracting = true;
                uiHandler.removeMessages(2);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userInteracting = false;
                showWithAutoHide();
            }
        });
    }

    private Map<String, String> getVideoMetaData() {
        // Starts from the codec helper's metadata map and adds entries read from the file's
        // VideoFileInfo; if load throws IOException, the map keeps whatever was put before the
        // failure.
        Map<String, String> meta = VideoCodecHelper.getVideoMetadata(videoPath);
        try {
            VideoFileInfo info = VideoFileInfo.load(new File(videoPath));
            if (info != null) {
                // Stored under oriBrokenFileName only when non-empty.
                String oriName = info.getObfuscatedName();
                if (!TextUtils.isEmpty(oriName)) {
                    meta.put("oriBrokenFileName", oriName);
                }

                Size firstRepairSize = info.getFrameSize();
                if (firstRepairSize != null) {
                    meta.put("firstRepairSize", firstRepairSize.toString());
                }

                Size lastRepairSize = info.getLowResSize();
                if (lastRepairSize != null) {
                    meta.put("lastRepairSize", lastRepairSize.toString());
                }

                // Concatenating with "" turns the numeric getters into strings, because the map
                // holds only strings.
                meta.put("firstRepairFrameRate", "" + info.getFrameRate());

                String mode;
                // A recommend value of 0 or below gives "advanced", for example 0 gives "advanced"
                // and 1 gives "basic".
                if (info.getRecommend() <= 0) {
                    mode = "advanced";
                } else {
                    mode = "basic";
                }
                meta.put("recordMode", mode);

                meta.put("vEncoderBR", "" + info.getVideoBitrate());
                meta.put("vEncoderFR", "" + info.getVideoFrameRate());
                meta.put("vEncoderName", info.getVideoEncoderName());
            }
        } catch (IOException e) {
        }
        return meta;
    }

    public void setPlayBtnVisibility(boolean visible) {
        // Null check lets this be called before inflation; the click-listener setters below have
        // no such check and need mediaController set.
        if (mediaController != null) {
            mediaController.setPlayBtnVisibility(visible);
        }
    }

    public void setVideoPath(String path) {
        // Empty or null paths are ignored and leave the previous path and video unchanged.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        videoPath = path;
        videoView.setVideoPath(path);
    }

    public void setVideoURI(Uri uri) {
        if (uri == null) {
            return;
        }

        videoUri = uri;
        videoView.setVideoURI(uri);
    }

    public void cancelFade() {
        // 3: completed
        if (playState == 3) {
            seekTo(0);
        }
        videoView.start();
        showForDelay(3000);
        // Set after start so isPlaying, which needs both the view playing and state 2, reports
        // true.
        playState = 2;
    }

    public void applyStatusBarMargin() {
        // Pauses and shows the controller with a delay of 0, without changing playState.
        videoView.pause();
        showForDelay(0);
    }

    public void seekTo(int msec) {
        videoView.seekTo(msec);
        // 3: completed, 4: paused
        if (playState == 3) {
            playState = 4;
        }
    }

    public int getCurrentPosition() {
        int position = videoView.getCurrentPosition();
        // After completion the reported position is forced to the duration, so the bar stays at
        // the end, for example 60000 of 60000 ms, even if the view reports a slightly earlier
        // position.
        if (playState == 3) {
            position = getDuration();
        }
        return position;
    }

    protected int getDuration() {
        return videoView.getDuration();
    }

    protected int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    public void stopPlayback() {
        // Pauses before stopping the view's playback.
        videoView.pause();
        videoView.stopPlayback();
    }

    @Override
    public boolean isPlaying() {
        // Both conditions are needed: the view alone may be playing before cancelFade has set
        // state 2.
        return videoView.isPlaying() && playState == 2;
    }

    public boolean isPaused() {
        // Not simply the negation of isPlaying: when the view is not playing but state is still 2,
        // neither method returns true.
        return !videoView.isPlaying() && playState != 2;
    }

    @Override
    public void onProgressTick() {
        int currentPos = getCurrentPosition();
        int duration = getDuration();
        int bufferPercentage = getBufferPercentage();
        // Position, duration and buffer percentage are read fresh on every tick and pushed to the
        // controller together.
        mediaController.updateProgress(currentPos, duration, bufferPercentage);
    }

    @Override
    public void onShown() {
        // The play button state is synced each time the controller becomes visible.
        mediaController.setPlayState(isPlaying());
    }

    @Override
    public View getMediaController() {
        return mediaController;
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // The visibility listener is told after the superclass has run its fade.
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(VISIBLE);
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(INVISIBLE);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(FenixVideoView.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnBackClickListener(View.OnClickListener listener) {
        mediaController.setOnBackClickListener(listener);
    }

    public void setOnCutClickListener(View.OnClickListener listener) {
        mediaController.setOnCutClickListener(listener);
    }

    public void setOnShareClickListener(View.OnClickListener listener) {
        mediaController.setOnShareClickListener(listener);
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        mediaController.setOnDeleteClickListener(listener);
    }

    public void setOnPauseClickListener(View.OnClickListener listener) {
        mediaController.setOnPauseClickListener(listener);
    }

    private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.log("LocalVideoPlayer", "onPrepared");
            if (mediaController != null) {
                // The seek bar range is set to the media duration in milliseconds, so seek bar
                // progress values map directly to seekTo positions.
                mediaController.setMax(mp.getDuration());
            }
            showWithAutoHide();

            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }
    };

    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.log("LocalVideoPlayer", "onCompletion");
            // Set before forwarding so the external listener already sees the completed state, for
            // example through getCurrentPosition returning the duration.
            playState = 3;
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        }
    };

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Logger.log("LocalVideoPlayer", "onInfo: what=" + what + " extra=" + extra);
            showWithAutoHide();
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            // Always returns false, whatever the external listener returns.
            return false;
        }
    };

    private FenixVideoView.OnErrorListener internalErrorListener = new FenixVideoView.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int mediaError, int ffmpegError, String filePath) {
            Logger.log("LocalVideoPlayer", "onError");
            // The controller is hidden before the external listener runs, and true is returned
            // regardless of that listener's result.
            hideIfVisible();
            if (errorListener != null) {
                errorListener.onError(mp, mediaError, ffmpegError, filePath);
            }
            return true;
        }
    };
}
