package com.briroro.recorder;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the ExoPlayer 1.x engine behind the editor's preview (ExoPlayer r1.x is not served
 * and the device's decoders are not here). It decodes no frames: it reads the file's duration and
 * runs the media clock, so the preview's controllers see prepare, position, completion and errors.
 * A still image plays for the duration it is given.
 */
public class PlayerEngine {
    public interface Listener {
        void onPrepared(PlayerEngine engine);

        void onCompletion(PlayerEngine engine);

        void onError(PlayerEngine engine, Exception e);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private String path;
    private long durationMs;
    private boolean prepared;
    private boolean playing;
    private boolean playWhenReady;
    private long basePosition;
    private long clockStart;
    private long endPosition = -1;
    private float speed = 1f;
    private float volume = 1f;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            long end = endPosition >= 0 ? Math.min(endPosition, durationMs) : durationMs;
            if (getCurrentPosition() >= end) {
                basePosition = end;
                playing = false;
                if (listener != null) {
                    listener.onCompletion(PlayerEngine.this);
                }
                return;
            }
            handler.postDelayed(this, 20);
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reads the media file's duration, then reports prepared or an error on the main thread. */
    public void prepareMedia(final String path) {
        reset();
        this.path = path;
        handler.post(() -> {
            long duration = readDuration(path);
            if (duration <= 0) {
                if (listener != null) {
                    listener.onError(this, new IOException("cannot play " + path));
                }
                return;
            }
            onPrepared(duration);
        });
    }

    /** A still picture: it is ready at once and lasts durationMs. */
    public void prepareStill(String path, long durationMs) {
        reset();
        this.path = path;
        this.durationMs = durationMs;
        handler.post(() -> onPrepared(this.durationMs));
    }

    private void onPrepared(long duration) {
        durationMs = duration;
        prepared = true;
        if (playWhenReady) {
            start(endPosition);
        }
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    private static long readDuration(String path) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d != null ? Long.parseLong(d) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public String getPath() {
        return path;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setDuration(long durationMs) {
        this.durationMs = durationMs;
    }

    public long getDuration() {
        return durationMs;
    }

    /** Plays up to endPosition; asked while the clip prepares, it plays once the clip is ready. */
    public void start(long endPosition) {
        this.endPosition = endPosition;
        playWhenReady = true;
        if (!prepared) {
            return;
        }
        if (!playing) {
            clockStart = SystemClock.uptimeMillis();
            playing = true;
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pause() {
        playWhenReady = false;
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
        }
        handler.removeCallbacks(tick);
    }

    public void seekTo(long positionMs) {
        basePosition = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        clockStart = SystemClock.uptimeMillis();
    }

    public long getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long pos = basePosition + (long) ((SystemClock.uptimeMillis() - clockStart) * speed);
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setSpeed(float speed) {
        basePosition = getCurrentPosition();
        clockStart = SystemClock.uptimeMillis();
        this.speed = speed;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void reset() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        playing = false;
        playWhenReady = false;
        basePosition = 0;
        endPosition = -1;
        durationMs = 0;
        path = null;
    }
}
