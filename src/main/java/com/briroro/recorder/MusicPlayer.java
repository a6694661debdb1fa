package com.briroro.recorder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Previews one track at a time for the music picker and checks whether a track can be used.
 * Error codes: 8 the file or stream could not be read, 10 the format is not supported, otherwise
 * the player's own code.
 */
public class MusicPlayer {
    public interface PlayerListener {
        void onPrepared();

        void onPlaying();

        void onPaused();

        void onStopped();

        void onError(String path, int errorCode);
    }

    public interface SupportCallback {
        void onChecked(boolean isSupported, String reason);
    }

    private static MusicPlayer instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerListener listener;
    private String path;

    public static synchronized MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public void play(final String path, PlayerListener listener) {
        stop();
        this.path = path;
        this.listener = listener;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setDataSource(path);
        } catch (Exception e) {
            fail(mp, 8);
            return;
        }
        mp.setOnPreparedListener(p -> {
            if (player != p) {
                return;
            }
            if (this.listener != null) {
                this.listener.onPrepared();
            }
            p.start();
            if (this.listener != null) {
                this.listener.onPlaying();
            }
        });
        mp.setOnCompletionListener(p -> stop());
        mp.setOnErrorListener((p, what, extra) -> {
            fail(p, what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what == MediaPlayer.MEDIA_ERROR_MALFORMED
                    || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED ? 10
                    : (extra == MediaPlayer.MEDIA_ERROR_IO ? 8 : what));
            return true;
        });
        try {
            mp.prepareAsync();
        } catch (Exception e) {
            fail(mp, 10);
        }
    }

    private void fail(MediaPlayer mp, int code) {
        if (player != mp) {
            return;
        }
        mp.release();
        player = null;
        PlayerListener l = listener;
        listener = null;
        if (l != null) {
            l.onError(path, code);
        }
    }

    public void stop() {
        MediaPlayer mp = player;
        PlayerListener l = listener;
        player = null;
        listener = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException ignored) {
            }
            mp.release();
            if (l != null) {
                l.onStopped();
            }
        }
    }

    public void release() {
        stop();
    }

    /** Reads the track's formats off the main thread; the answer comes back on the main thread. */
    public void checkSupport(final String path, final SupportCallback callback) {
        new Thread(() -> {
            boolean supported = false;
            String reason;
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(path);
                reason = "no audio track";
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        supported = true;
                        reason = mime;
                        break;
                    }
                }
            } catch (Exception e) {
                reason = String.valueOf(e.getMessage());
            } finally {
                extractor.release();
            }
            final boolean ok = supported;
            final String why = reason;
            handler.post(() -> callback.onChecked(ok, why));
        }, "music-check").start();
    }
}
