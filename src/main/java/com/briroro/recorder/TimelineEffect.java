package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Pair;

import java.io.File;

/**
 * A picture laid over the video for a time range: where (its centre, as fractions of the frame),
 * how wide (a fraction of the frame width), its own width/height ratio and rotation, and what it
 * shows (a Bitmap, the path of a picture file, or a caption's TextStyle).
 */
public class TimelineEffect<T> {
    /** The frame width a caption's text is drawn for; its box then scales to the real frame. */
    private static final float TEXT_FRAME_WIDTH = 1080f;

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
     * The picture to draw at the given time; a file path is decoded once, a caption drawn once.
     * Null draws nothing.
     */
    public Bitmap getBitmap(long timeUs) {
        if (data instanceof Bitmap) {
            return (Bitmap) data;
        }
        if (data instanceof String && decoded == null) {
            decoded = BitmapFactory.decodeFile((String) data);
        }
        if (data instanceof TextStyle && decoded == null) {
            decoded = drawText((TextStyle) data);
        }
        return decoded;
    }

    /**
     * The caption's line as the preview's wall draws it (CaptionItem): its text size is a fraction
     * of the frame width, and its box takes its share of the frame's width.
     */
    private Bitmap drawText(TextStyle style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float size = style.textSize * TEXT_FRAME_WIDTH;
        paint.setTextSize(size);
        paint.setColor(style.textColor);
        String font = style.typeface == null ? null : FontManager.getInstance().getFontPaths().get(style.typeface);
        if (font != null && new File(font).exists()) {
            paint.setTypeface(Typeface.createFromFile(font));
        }
        String text = style.text == null ? "" : style.text;
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        float width = paint.measureText(text) + size / 2;
        float height = Math.max(bounds.height(), size) + size / 2;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)),
                Bitmap.Config.ARGB_8888);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        new Canvas(bitmap).drawText(text, width / 2, height / 2 - (fm.ascent + fm.descent) / 2, paint);
        scale = width / TEXT_FRAME_WIDTH;
        aspectRatio = width / height;
        return bitmap;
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
