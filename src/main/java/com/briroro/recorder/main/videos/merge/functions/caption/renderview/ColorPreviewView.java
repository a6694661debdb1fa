/*
 * Draws a color swatch: a rectangle filled with the preview color, optionally with a small
 * triangular tail pointing down from the middle of its bottom edge. The outline path is built in
 * onSizeChanged and reused by every onDraw, so enableTail and setTailSize only take effect at the
 * next size change. The edge is stroked in the edge color only while the fill is white; for any
 * other fill the stroke is transparent.
 */
package com.briroro.recorder.main.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

public class ColorPreviewView extends View {
    private boolean showTail = false;

    private Paint fillPaint;
    private Paint edgePaint;

    private int edgeColor;
    private float radius;
    private Path path;

    /**
     * Starts from the resource dimension; setTailSize replaces it without rebuilding the path.
     */
    private int tailSize;

    public ColorPreviewView(Context context) {
        super(context);

        initPaints(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints(context);
    }

    private void initPaints(Context context) {
        Resources resources = getResources();

        tailSize = getResources().
                getDimensionPixelSize(R.dimen.fenix_baloon_tail_size);

        radius = resources.getDimension(R.dimen.color_preview_view_radius);

        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setEdgeLineWidth(int width) {
        edgePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setEdgeLineColor(int color) {
        edgeColor = color;
        invalidate();
    }

    public void setPreviewColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void enableTail() {
        showTail = true;
    }

    public void setTailSize(int size) {
        tailSize = size;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path = buildPath();
    }

    /**
     * With the tail on, the rectangle is inset by tailSize on every side beyond the padding, and
     * the tail fills the bottom inset. Example: a 100x60 view with no padding and tailSize 8 gives
     * the rectangle 8..92 by 8..52 and tail points (58,52), (50,60), (42,52). The tail centers on
     * getWidth()/2, which ignores padding.
     */
    private Path buildPath() {
        int offset;
        if (showTail) {
            offset = tailSize;
        } else {
            offset = 0;
        }

        int left = getPaddingLeft() + offset;
        int top = getPaddingTop() + offset;
        int right = getWidth() - getPaddingRight() - offset;
        int bottom = getHeight() - getPaddingBottom() - offset;

        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);

        if (showTail) {
            path.lineTo(getWidth() / 2 + offset, bottom);
            path.lineTo(getWidth() / 2, bottom + offset);
            path.lineTo(getWidth() / 2 - offset, bottom);
        }

        path.lineTo(left, bottom);
        path.lineTo(left, top);

        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, fillPaint);

        // Exact ARGB comparison: only opaque pure white gets the edge color.
        if (fillPaint.getColor() == Color.WHITE) {
            edgePaint.setColor(edgeColor);
        } else {
            edgePaint.setColor(Color.TRANSPARENT);
        }

        canvas.drawPath(path, edgePaint);
    }
}
