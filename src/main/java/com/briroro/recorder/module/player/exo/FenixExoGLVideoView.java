package com.briroro.recorder.module.player.exo;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.briroro.recorder.ExoMediaPlayer;
import com.briroro.recorder.ExoRendererBuilder;

/**
 * A video view that plays one file through ExoMediaPlayer.
 */
public class FenixExoGLVideoView extends FrameLayout {
    public interface VideoViewSizeListener {
        void onSizeChanged(int width, int height);
    }

    private ExoMediaPlayer player;
    private ExoMediaPlayer.OnPreparedListener preparedListener;
    private ExoMediaPlayer.OnCompletionListener completionListener;
    private ExoMediaPlayer.OnErrorListener errorListener;
    private VideoViewSizeListener viewSizeListener;

    public FenixExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoPath(String path) {
        release();
        player = new ExoMediaPlayer(new ExoRendererBuilder(getContext(), "fenix", Uri.parse(path)));
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.prepare();
    }

    public void setOnPreparedListener(ExoMediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(ExoMediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnVideoSizeChangedListener(ExoMediaPlayer.OnVideoSizeChangedListener l) {
    }

    public void setOnVideoViewSizeChangedListener(VideoViewSizeListener l) {
        viewSizeListener = l;
    }

    public void setOnErrorListener(ExoMediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewSizeListener != null) {
            viewSizeListener.onSizeChanged(w, h);
        }
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player != null ? (int) player.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return player != null ? 100 : 0;
    }

    public void stopPlayback() {
        pause();
        seekTo(0);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
