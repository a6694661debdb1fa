package com.briroro.recorder;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * The app's player over ExoPlayer 1.x renderers. The renderer builder hands back its renderers;
 * playback of the video renderer's source runs on PlayerEngine.
 */
public class ExoMediaPlayer implements PlayerEngine.Listener {
    public interface RendererBuilder {
        void buildRenderers(ExoMediaPlayer player);

        void cancel();
    }

    public interface OnPreparedListener {
        void onPrepared(ExoMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(ExoMediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(ExoMediaPlayer mp, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface OnErrorListener {
        boolean onError(ExoMediaPlayer mp, Exception what);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PlayerEngine engine = new PlayerEngine();
    private final RendererBuilder rendererBuilder;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public ExoMediaPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        engine.setListener(this);
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void prepare() {
        rendererBuilder.buildRenderers(this);
    }

    /** Slot 0 holds the video renderer, whose source is the file played. */
    public void onRenderers(TrackRenderer[] renderers, DefaultBandwidthMeter bandwidthMeter) {
        engine.prepareMedia(renderers[0].getSource().getLocation());
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public long getDuration() {
        return engine.getDuration();
    }

    public long getCurrentPosition() {
        return engine.getCurrentPosition();
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public void start() {
        engine.start(-1);
    }

    public void pause() {
        engine.pause();
    }

    public void seekTo(long ms) {
        engine.seekTo(ms);
    }

    public void release() {
        rendererBuilder.cancel();
        engine.reset();
    }

    @Override
    public void onPrepared(PlayerEngine e) {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(PlayerEngine e) {
        if (completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    @Override
    public void onError(PlayerEngine e, Exception error) {
        if (errorListener != null) {
            errorListener.onError(this, error);
        }
    }
}
