package com.briroro.recorder.module.player.exo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import com.briroro.recorder.BaseFilter;
import com.briroro.recorder.FilterStage;
import com.briroro.recorder.MergeGLVideoRender;
import com.briroro.recorder.PlayerEngine;
import com.briroro.recorder.ScaleAndMoveFilter;
import com.briroro.recorder.ScaleMode;

/**
 * The editor's preview view: a GL surface drawn by MergeGLVideoRender, with the filter layers the
 * player adds, and a PlayerEngine that plays the current clip (a video file, or a still picture
 * for a given duration).
 */
public class MergeExoGLVideoView extends GLSurfaceView implements PlayerEngine.Listener {
    public interface OnPreparedListener {
        void onPrepared(boolean firstStart, PlayerEngine mp);
    }

    public interface OnErrorListener {
        boolean onError(boolean isUserAction, PlayerEngine mp, Exception e);
    }

    public interface OnCompletionListener {
        void onCompletion(boolean firstStart, PlayerEngine mp);
    }

    public interface OnVideoChangeListener {
        void onVideoChange(int width, int height, int rotationDegree);
    }

    private final MergeGLVideoRender render;
    private final PlayerEngine engine = new PlayerEngine();
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;
    private OnVideoChangeListener videoChangeListener;
    private boolean firstStart = true;
    private boolean enableScaleAndMove;
    private int rotation;
    private float scale = 1f;
    private long imageDuration;
    private Surface surface;

    public MergeExoGLVideoView(Context context) {
        this(context, null);
    }

    public MergeExoGLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        render = new MergeGLVideoRender(renderCallback);
        render.setVideoChangeListener((texture, width, height) -> {
            if (videoChangeListener != null) {
                post(() -> videoChangeListener.onVideoChange(width, height, rotation));
            }
        });
        setRenderer(render);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        engine.setListener(this);
    }

    //---------- layers ----------
    public void addLayer(BaseFilter filter, FilterStage stage) {
        render.addFilter(filter, stage);
    }

    public void removeLayer(BaseFilter filter, FilterStage stage) {
        render.removeFilter(filter, stage);
    }

    public void setOnVideoChangeListener(OnVideoChangeListener listener) {
        videoChangeListener = listener;
    }

    public void setEnableScaleAndMove(boolean enable) {
        enableScaleAndMove = enable;
    }

    public void setOnScaleAndMoveListener(ScaleAndMoveFilter.ScaleListener listener) {
        render.setScaleListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableScaleAndMove) {
            return super.onTouchEvent(event);
        }
        render.dispatchTouchEvent(event);
        return true;
    }

    public void setScale(float scale) {
        this.scale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    public void resetTransform() {
        setScale(1f);
    }

    public void setVideoRotation(int rotation, boolean animate) {
        this.rotation = rotation;
        render.setRotation(rotation);
    }

    public void setDisplayRect(RectF rect, boolean update) {
        render.setCropRect(rect);
    }

    public void setVolume(float volume) {
        engine.setVolume(volume);
    }

    public void setPlaybackSpeed(float speed) {
        engine.setSpeed(speed);
    }

    //---------- media ----------
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setVideoPath(String path) {
        render.setEffect(ScaleMode.RATIO);
        engine.prepareMedia(path);
    }

    public String getVideoPath() {
        return engine.getPath();
    }

    public boolean isPlayerReady() {
        return engine.isPrepared();
    }

    public void setImageDuration(long durationMs) {
        imageDuration = durationMs;
        engine.setDuration(durationMs);
    }

    public void setImagePath(String path, int size) {
        setImagePathWithType(path, size, ScaleMode.RATIO);
    }

    public void setImagePathWithType(String path, int size, ScaleMode mode) {
        render.setEffect(mode);
        queueEvent(() -> render.loadImage(path, size));
        engine.prepareStill(path, imageDuration);
    }

    public void setImageBitmapWithType(Bitmap bitmap, ScaleMode mode) {
        render.setEffect(mode);
        queueEvent(() -> render.loadBitmap(bitmap, false));
        engine.prepareStill(null, imageDuration);
    }

    public void seekTo(int positionMs) {
        engine.seekTo(positionMs);
        render.requestRender();
    }

    public void startFrom(long endPosition) {
        engine.start(endPosition);
    }

    public void pause() {
        engine.pause();
    }

    public int getCurrentPosition() {
        return (int) engine.getCurrentPosition();
    }

    public boolean isPlaying() {
        return engine.isPlaying();
    }

    public void stopMedia() {
        engine.reset();
    }

    public void resetPlayback() {
        engine.reset();
        firstStart = true;
    }

    public void showWhenReady() {
        render.requestRender();
    }

    //---------- engine callbacks ----------
    @Override
    public void onPrepared(PlayerEngine engine) {
        boolean first = firstStart;
        firstStart = false;
        if (preparedListener != null) {
            preparedListener.onPrepared(first, engine);
        }
    }

    @Override
    public void onCompletion(PlayerEngine engine) {
        if (completionListener != null) {
            completionListener.onCompletion(false, engine);
        }
    }

    @Override
    public void onError(PlayerEngine engine, Exception e) {
        if (errorListener != null) {
            errorListener.onError(false, engine, e);
        }
    }

    private final MergeGLVideoRender.RenderCallback renderCallback = new MergeGLVideoRender.RenderCallback() {
        @Override
        public void onSurfaceReady(Surface s) {
            surface = s;
        }

        @Override
        public void onInvalidate() {
            requestRender();
        }

        @Override
        public void onFrame() {
            requestRender();
        }

        @Override
        public void post(Runnable runnable) {
            queueEvent(runnable);
        }
    };
}
