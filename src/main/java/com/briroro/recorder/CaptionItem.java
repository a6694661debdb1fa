package com.briroro.recorder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A caption on the caption wall: one line of text in a colour and font, sized by its text size.
 */
public class CaptionItem extends DecorItem {
    private static final float DEFAULT_TEXT_SIZE = 48f;
    private final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int color = Color.WHITE;
    private FontItem font;
    private float textSize = DEFAULT_TEXT_SIZE;
    private boolean keepStyle;

    public CaptionItem(int centerX, int centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
        measure();
    }

    public CaptionItem(CaptionItem other) {
        this.id = other.id;
        this.centerX = other.centerX;
        this.centerY = other.centerY;
        this.scale = other.scale;
        this.rotate = other.rotate;
        this.text = other.text;
        this.color = other.color;
        this.font = other.font;
        this.textSize = other.textSize;
        measure();
    }

    private void measure() {
        measurePaint.setTextSize(textSize);
        measurePaint.setTypeface(font != null ? font.typeface : null);
        Rect r = new Rect();
        String t = text == null || text.isEmpty() ? " " : text;
        measurePaint.getTextBounds(t, 0, t.length(), r);
        width = measurePaint.measureText(t) + textSize / 2;
        height = Math.max(r.height(), textSize) + textSize / 2;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        measure();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public FontItem getFont() {
        return font;
    }

    public void setFont(FontItem font) {
        this.font = font;
        measure();
    }

    public void setKeepStyle(boolean keepStyle) {
        this.keepStyle = keepStyle;
    }

    /** The text size as shown, scale included. */
    public float getTextSize() {
        return textSize * scale;
    }

    /** Sets the shown text size; keepScale keeps the handle's scale and divides it out. */
    public void setTextSize(float size, boolean keepScale) {
        if (keepScale && scale > 0) {
            textSize = size / scale;
        } else {
            textSize = size;
            scale = 1f;
        }
        measure();
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint, RectF bounds) {
        paint.setColor(color);
        paint.setTextSize(getTextSize());
        paint.setTypeface(font != null ? font.typeface : null);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text == null ? "" : text, centerX, centerY - (fm.ascent + fm.descent) / 2, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
