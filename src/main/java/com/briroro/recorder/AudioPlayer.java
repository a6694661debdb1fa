package com.briroro.recorder;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

/**
 * Plays one audio file, optionally limited to a range in ms. Reaching the range end (or the file
 * end) pauses the player and reports completion.
 */
public class AudioPlayer {
    public interface PlayCompleteListener {
        void onPlayComplete(AudioPlayer player);
    }

    public interface ErrorListener {
        void onError(AudioPlayer player, Exception e);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String path;
    private Pair<Integer, Integer> range;
    private float volume = 1f;
    private PlayCompleteListener completeListener;
    private ErrorListener errorListener;

    private final Runnable rangeCheck = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) {
                return;
            }
            if (range != null && player.getCurrentPosition() >= range.second) {
                player.pause();
                notifyComplete();
                return;
            }
            handler.postDelayed(this, 50);
        }
    };

    public void setDataSource(String path) {
        this.path = path;
    }

    public boolean prepare() {
        release();
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            player.setVolume(volume, volume);
            player.setOnCompletionListener(mp -> notifyComplete());
            player.setOnErrorListener((mp, what, extra) -> {
                if (errorListener != null) {
                    errorListener.onError(this, new IllegalStateException("error " + what + "/" + extra));
                }
                return true;
            });
            return true;
        } catch (Exception | LinkageError e) {
            Logger.d("AudioPlayer", "prepare failed: " + path + " " + e);
            if (player != null) {
                player.release();
                player = null;
            }
            return false;
        }
    }

    private void notifyComplete() {
        if (completeListener != null) {
            completeListener.onPlayComplete(this);
        }
    }

    public void setRange(Pair<Integer, Integer> range) {
        setRange(range, false);
    }

    public void setRange(int start, int end, boolean seekToStart) {
        setRange(new Pair<>(start, end), seekToStart);
    }

    public void setEndPosition(int end) {
        setRange(new Pair<>(range != null ? range.first : 0, end), false);
    }

    public void setRange(Pair<Integer, Integer> range, boolean seekToStart) {
        this.range = range;
        if (seekToStart && range != null) {
            seekTo(range.first);
        }
    }

    public void start() {
        if (player == null) {
            return;
        }
        if (range != null && (player.getCurrentPosition() < range.first || player.getCurrentPosition() >= range.second)) {
            player.seekTo(range.first);
        }
        player.start();
        handler.removeCallbacks(rangeCheck);
        handler.post(rangeCheck);
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(rangeCheck);
    }

    public void stop() {
        pause();
        seekTo(range != null ? range.first : 0);
    }

    public void seekTo(long msec) {
        if (player != null) {
            player.seekTo((int) msec);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            float v = Math.min(volume, 1f);
            player.setVolume(v, v);
        }
    }

    public void setPlayCompleteListener(PlayCompleteListener listener) {
        this.completeListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    public void release() {
        handler.removeCallbacks(rangeCheck);
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
