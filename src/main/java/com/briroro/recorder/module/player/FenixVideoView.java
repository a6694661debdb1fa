package com.briroro.recorder.module.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The platform video view, whose error callback also names the file that failed.
 */
public class FenixVideoView extends VideoView {

    public interface OnErrorListener {
        /** mediaError and ffmpegError are the player's what and extra codes. */
        boolean onError(MediaPlayer mp, int mediaError, int ffmpegError, String filePath);
    }

    private String path;

    public FenixVideoView(Context context) {
        super(context);
    }

    public FenixVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FenixVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVideoPath(String path) {
        this.path = path;
        super.setVideoPath(path);
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return listener.onError(mp, what, extra, path);
            }
        });
    }
}
