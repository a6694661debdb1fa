package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

/**
 * A picture laid over the video for a time range: where (its centre, as fractions of the frame),
 * how wide (a fraction of the frame width), its own width/height ratio and rotation, and what it
 * shows (a Bitmap, or the path of a picture file).
 */
public class TimelineEffect<T> {
    public boolean enabled;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;
    public float scale = 1f;
    public float aspectRatio = 1f;
    public float rotation;
    /** Start and end in microseconds; null means always. */
    public Pair<Long, Long> timeRange;
    public T data;
    private Bitmap decoded;

    public boolean isActiveAt(long timeUs) {
        return enabled && (timeRange == null || (timeUs >= timeRange.first && timeUs <= timeRange.second));
    }

    /**
     * The picture to draw at the given time; a file path is decoded once. Null draws nothing.
     */
    public Bitmap getBitmap(long timeUs) {
        if (data instanceof Bitmap) {
            return (Bitmap) data;
        }
        if (data instanceof String && decoded == null) {
            decoded = BitmapFactory.decodeFile((String) data);
        }
        return decoded;
    }

    /** Interval at which the picture changes, in microseconds; 0 for a still picture. */
    public long getFrameIntervalUs() {
        return 0;
    }

    public void release() {
        if (decoded != null) {
            decoded.recycle();
            decoded = null;
        }
    }
}
