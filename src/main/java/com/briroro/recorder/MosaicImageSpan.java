/*
 * Image span that scales its bitmap down to the text line height and centers it vertically on the
 * middle of the text. getSize shrinks the drawable's bounds and reports centered line metrics, and
 * draw places the drawable on that same center.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

/**
 * ImageSpan that shrinks its bitmap to the line height and centers it vertically in the text.
 */
public class MosaicImageSpan extends ImageSpan {
    /**
     * The original bounds of the bitmap
     */
    private Rect originalBounds;

    public MosaicImageSpan(Context context, Bitmap bitmap) {
        // ALIGN_BASELINE is passed on, but the draw override below computes its own vertical
        // offset.
        super(context, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable bitmapDrawable = getDrawable();
        Rect bitmapBounds = bitmapDrawable.getBounds();

        // The bounds are copied on the first call, so every later call scales from the unscaled
        // size rather than from bounds already shrunk.
        if (originalBounds == null) {
            originalBounds = new Rect(bitmapBounds);
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        int expectHeight = (int) (metrics.bottom - metrics.top);

        // Scale the width according to the height
        float ratio = originalBounds.height() * 1.0f / expectHeight;
        // Example: original width 40 and height 60 with a line height of 30 gives ratio 2, so the
        // bounds become 20 wide and 30 tall. A ratio of 1 or less keeps the original size.
        if (ratio > 1.0F) {
            bitmapBounds.set(
                originalBounds.left,
                originalBounds.top,
                originalBounds.left + (int) (originalBounds.width() / ratio),
                originalBounds.top + expectHeight
            );
            bitmapDrawable.setBounds(bitmapBounds);
        }

        // Centers the reported metrics on the text's middle. With ascent -28 and descent 8, h is
        // 36 and the center is -10. A 30-pixel drawable then gives ascent and top -25, and descent
        // and bottom 5.
        if (fm != null) {
            Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
            int h = fmi.descent - fmi.ascent;
            int sh = bitmapBounds.bottom - bitmapBounds.top;
            int ascent = fmi.ascent + h / 2;
            int half = sh / 2;
            fm.ascent = ascent - half;
            fm.top = fm.ascent;
            fm.bottom = ascent + half;
            fm.descent = fm.bottom;
        }

        // The right edge serves as the advance width, which equals the scaled width when the
        // bounds start at x 0.
        return bitmapBounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // Save and restore keep the translation from shifting the text drawn after this span.
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // y is the baseline, and y + descent - height/2 is the text's vertical middle. Subtracting
        // half the drawable height gives its top edge, which matches the center used in getSize.
        int height = fm.descent - fm.ascent;

        float left = x;

        // Offset y + fm.descent - height / 2 - sh / 2
        canvas.translate(left, y + fm.descent - height / 2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }
}
