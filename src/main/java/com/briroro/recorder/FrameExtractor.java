package com.briroro.recorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads video frames as thumbnails of a set width (the height follows the frame's shape). pause
 * lets go of the decoder and resume opens it again on the same file.
 */
public class FrameExtractor {
    private MediaMetadataRetriever retriever;
    private String path;
    private int width;

    public void setFrameWidth(int width) {
        this.width = width;
    }

    public void setThumbWidth(int width) {
        setFrameWidth(width);
    }

    public synchronized void setDataSource(String path) throws IOException {
        release();
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
        } catch (RuntimeException e) {
            close(r);
            throw new IOException("cannot open " + path, e);
        }
        retriever = r;
        this.path = path;
    }

    /** The frame at timeUs (the exact frame, or the nearest key frame), or null. */
    public synchronized Bitmap getFrameAt(long timeUs, boolean exact) {
        if (retriever == null) {
            return null;
        }
        Bitmap frame;
        try {
            frame = retriever.getFrameAtTime(timeUs,
                    exact ? MediaMetadataRetriever.OPTION_CLOSEST : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            Logger.warn("FrameExtractor", "frame at " + timeUs + ": " + e);
            return null;
        }
        if (frame == null || width <= 0 || frame.getWidth() == width) {
            return frame;
        }
        int height = Math.max(1, Math.round((float) frame.getHeight() * width / frame.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    public Bitmap grabFrame(long timeUs, boolean exact) {
        return getFrameAt(timeUs, exact);
    }

    public synchronized void pause() {
        if (retriever != null) {
            close(retriever);
            retriever = null;
        }
    }

    private static void close(MediaMetadataRetriever r) {
        try {
            r.release();
        } catch (Exception e) {
            Logger.warn("FrameExtractor", "release: " + e);
        }
    }

    public synchronized void resume() {
        if (retriever == null && path != null) {
            try {
                setDataSource(path);
            } catch (IOException e) {
                Logger.warn("FrameExtractor", "resume: " + e);
            }
        }
    }

    public synchronized void release() {
        pause();
    }
}
