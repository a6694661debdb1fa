/*
 * Measures a block of text lines drawn with a given Paint, adding a margin on each side.
 */
package com.briroro.recorder;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextMeasureUtil {
    public static float measureMaxWidth(String[] lines, Paint paint, float margin) {
        if (lines == null || paint == null) {
            return 0.0F;
        } else {
            float maxWidth = 0.0F;
            Rect rect = new Rect();

            for (String line : lines) {
                if (line != null) {
                    paint.getTextBounds(line, 0, line.length(), rect);
                    maxWidth = Math.max(maxWidth, rect.width());
                }
            }

            // Widest 120 with margin 8 gives 136; null lines or paint give 0 with no margin.
            return maxWidth + margin * 2.0F;
        }
    }

    public static float measureTotalHeight(String[] lines, Paint paint, float margin) {
        int count = lines == null ? 0 : lines.length;
        // A null array or null paint still returns the two margins.
        return getLineHeight(paint) * (float)count + margin * 2.0F;
    }

    public static float getLineHeight(Paint paint) {
        if (paint == null) {
            return 0.0F;
        } else {
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so ascent -30 and descent 8 give 38.
            return fm.descent - fm.ascent;
        }
    }
}
