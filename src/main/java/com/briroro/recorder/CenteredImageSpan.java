/*
 * Draws an image span so that the image's vertical center sits on the midpoint between the paint's
 * ascent and descent, not on the text baseline. getSize adjusts the line's font metrics around
 * that midpoint, and draw moves the canvas to the same point. Both read the drawable's bounds, so
 * those bounds must already be set.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Context context, int resourceId, int align) {
        super(context, resourceId, align);
    }

    /**
     * Returns bounds.right as the width. When metrics are passed, it spans the image height around
     * the text midpoint: ascent -20, descent 5 and image height 40 give midpoint -20+12=-8, so
     * ascent and top become -28 and descent and bottom become 12.
     */
    @Override
    public int getSize(Paint paint, CharSequence charSequence, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        Drawable image = getDrawable();
        Rect imageBounds = image.getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int fontHeight = fontMetrics.descent - fontMetrics.ascent;
            int imageHeight = imageBounds.bottom - imageBounds.top;
            int baseline = fontMetrics.ascent + (fontHeight / 2);
            fontMetricsInt.ascent = baseline - (imageHeight / 2);
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = baseline + (imageHeight / 2);
            fontMetricsInt.descent = fontMetricsInt.bottom;
        }
        return imageBounds.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable image = getDrawable();
        canvas.save();
        int textMetricsHeight = paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent;
        // Finds the midpoint by measuring up from descent. With ascent -20 and descent 5 this is
        // 5-12=-7, and an image 40 high is then translated to y-7-20=y-27.
        int baseline = paint.getFontMetricsInt().descent - (textMetricsHeight / 2);
        int imageCenter = (image.getBounds().bottom - image.getBounds().top) / 2;
        int transY = y + baseline - imageCenter;
        canvas.translate(x, transY);
        image.draw(canvas);
        canvas.restore();
    }
}
