package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * Measures and draws a text watermark item line by line, in its colour and size (px). The setters
 * write the new value into the item, so it is saved with it.
 */
public class TextRenderer {
    private final TextItemInfo info;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public TextRenderer(Context context, TextItemInfo info) {
        this.info = info;
        if (info.text == null) {
            info.text = "";
        }
        paint.setTextSize(info.textSize);
        paint.setColor(info.textColor);
    }

    public void setText(String text) {
        info.text = text;
    }

    public void setTextSize(float textSize) {
        info.textSize = textSize;
        paint.setTextSize(textSize);
    }

    public void setTextColor(int textColor) {
        info.textColor = textColor;
        paint.setColor(textColor);
    }

    public int getWidth() {
        return (int) Math.ceil(TextMeasureUtil.measureMaxWidth(lines(), paint, 0f));
    }

    public int getHeight() {
        return (int) Math.ceil(TextMeasureUtil.measureTotalHeight(lines(), paint, 0f));
    }

    /** Draws from the top-left corner, one line height per line. */
    public void draw(Canvas canvas) {
        float lineHeight = TextMeasureUtil.getLineHeight(paint);
        float baseline = -paint.getFontMetrics().ascent;
        for (String line : lines()) {
            canvas.drawText(line, 0, baseline, paint);
            baseline += lineHeight;
        }
    }

    private String[] lines() {
        return info.text.split("\n");
    }
}
