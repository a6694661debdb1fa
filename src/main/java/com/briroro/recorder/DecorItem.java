package com.briroro.recorder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * An item on a decoration wall: a box of width x height scaled by scale around its center and
 * turned by rotate degrees.
 */
public abstract class DecorItem {
    protected long id;
    protected float centerX;
    protected float centerY;
    protected float width;
    protected float height;
    protected float scale = 1f;
    protected float rotate;
    protected boolean highlighted;

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterX(float x) {
        centerX = x;
    }

    public void setCenterY(float y) {
        centerY = y;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public float getBaseWidth() {
        return width * scale;
    }

    public float getBaseHeight() {
        return height * scale;
    }

    /** The item's box before rotation. */
    public RectF getBounds() {
        float w = getBaseWidth() / 2, h = getBaseHeight() / 2;
        return new RectF(centerX - w, centerY - h, centerX + w, centerY + h);
    }

    /** Maps a wall point into the item's unrotated frame. */
    float[] toLocal(float x, float y) {
        double r = Math.toRadians(-rotate);
        float dx = x - centerX, dy = y - centerY;
        return new float[]{(float) (centerX + dx * Math.cos(r) - dy * Math.sin(r)),
                (float) (centerY + dx * Math.sin(r) + dy * Math.cos(r))};
    }

    public boolean contains(float x, float y) {
        float[] p = toLocal(x, y);
        return getBounds().contains(p[0], p[1]);
    }

    void draw(Canvas canvas, Paint paint) {
        canvas.save();
        canvas.rotate(rotate, centerX, centerY);
        drawContent(canvas, paint, getBounds());
        canvas.restore();
    }

    protected abstract void drawContent(Canvas canvas, Paint paint, RectF bounds);
}
