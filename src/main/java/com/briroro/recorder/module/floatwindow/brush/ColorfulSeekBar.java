/*
 * Lets the user pick a brush size by sliding a filled thumb whose radius grows linearly from
 * minRadius at the left to maxRadius at the right. Outline circles of those two radii mark the
 * ends, and a track joins them. The thumb takes the set color, or grey when disabled. Its x
 * position is always derived from thumbRadius by getSlideX, and drags turn the finger position
 * back into a radius with positionToValue. setSize takes a diameter, and SeekListener receives one
 * on up or cancel, twice the radius.
 */
package com.briroro.recorder.module.floatwindow.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.FenixRecorderApplication;

/**
 * Seek bar for picking a brush size; the thumb shows the size in the current color.
 */

public class ColorfulSeekBar extends View {

    /**
     * -1 means no position yet; drawThumb skips the thumb until setSize or a touch gives a value.
     */
    private float touchX = -1F;
    private int color;
    private float thumbRadius = -1F;
    private float minRadius;
    private float maxRadius;

    private SeekListener seekListener;
    private Paint endCirclePaint;
    private Paint trackPaint;
    private Paint thumbPaint;

    public ColorfulSeekBar(Context context) {
        super(context);
        initRadii();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadii();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRadii();
    }

    private void initRadii() {
        // Defaults of 2 and 10 dp, e.g. 6 and 30 px at density 3.
        minRadius = dpToPx(2);
        maxRadius = dpToPx(10);
    }

    /**
     * Takes pixels directly, without the dp conversion used for the defaults.
     */
    public void setRadiusRange(int minRadius, int maxRadius) {
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        invalidate();
    }

    public void setColor(int color) {
        ensureThumbPaint();
        this.color = color;
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setSize(float size) {
        // The diameter is clamped to twice the radius range, e.g. 4 becomes 12 when minRadius is
        // 6.
        if (size < minRadius * 2) {
            size = minRadius * 2;
        } else if (size > maxRadius * 2) {
            size = maxRadius * 2;
        }
        thumbRadius = size / 2;
        // The position depends on getWidth, so before layout it is computed against a width of 0;
        // it is kept non-negative so drawThumb still draws the thumb once laid out.
        touchX = Math.max(getSlideX(), 0F);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return true;
        float x = event.getX();
        float y = event.getY();
        touchX = x;
        // The finger position is clamped to the centers of the two end circles.
        if (touchX < getPaddingLeft() + minRadius) {
            touchX = getPaddingLeft() + minRadius;
        }
        if (touchX > getWidth()-getPaddingRight() - maxRadius) {
            touchX = getWidth()-getPaddingRight() - maxRadius;
        }
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Only moves change the radius. A down, or a tap without movement, redraws but
                // keeps the previous size, and up or cancel reports that size truncated to an int.
                thumbRadius = positionToValue(touchX);
                invalidate();
                return true;
        }
        invalidate();
        if(action == MotionEvent.ACTION_CANCEL||action == MotionEvent.ACTION_UP){
            if (seekListener != null) {
                seekListener.onSeekChanged(this, (int) (thumbRadius * 2));
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLeftEnd(canvas);
        drawRightEnd(canvas);
        drawTrack(canvas);
        drawThumb(canvas);
    }

    public static int dpToPx(float dp) {
        float d = FenixRecorderApplication.getAppContext()
                .getResources().getDisplayMetrics().density;
        // Truncates, so 2 dp at density 1.5 gives 3 px and 10 dp at 0.75 gives 7.
        return (int) (dp * d);
    }

    private void drawLeftEnd(Canvas canvas) {
        ensureEndPaint();
        float cx = getPaddingLeft() + minRadius;
        int cy = getHeight() / 2;
        canvas.drawCircle(cx, cy, minRadius, endCirclePaint);
    }

    private void drawRightEnd(Canvas canvas) {
        ensureEndPaint();
        float cx = getWidth() - getPaddingRight() - maxRadius;
        int cy = getHeight() / 2;
        canvas.drawCircle(cx, cy, maxRadius, endCirclePaint);
    }


    private void ensureEndPaint() {
        if (endCirclePaint == null) {
            endCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            endCirclePaint.setStyle(Paint.Style.STROKE);
            endCirclePaint.setColor(0xFFBBBBBB);
            endCirclePaint.setStrokeWidth(3F);
        }
    }

    private void drawTrack(Canvas canvas) {
        ensureTrackPaint();
        // The track runs from the right edge of the left circle to the left edge of the right
        // circle.
        float sx = getPaddingLeft() + minRadius * 2;
        float ex = getWidth() - getPaddingRight() - maxRadius * 2;
        float y = getHeight() / 2;
        canvas.drawLine(sx, y,ex, y, trackPaint);
    }

    private void ensureTrackPaint() {
        if (trackPaint == null) {
            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setColor(0xFFBBBBBB);
            trackPaint.setStrokeWidth(4F);
        }
    }

    private void drawThumb(Canvas canvas) {
        ensureThumbPaint();
        // touchX only decides whether the thumb is drawn; its position comes from thumbRadius.
        if (touchX < 0) return;
        if (isEnabled()) {
            thumbPaint.setColor(color);
        } else {
            thumbPaint.setColor(0xFF8D8D8D);
        }
        canvas.drawCircle(getSlideX(), getHeight() / 2, thumbRadius, thumbPaint);
    }

    private void ensureThumbPaint() {
        if (thumbPaint == null) {
            thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thumbPaint.setStyle(Paint.Style.FILL);
        }
    }

    private float positionToValue(float x) {
        if (x < getPaddingLeft() + minRadius) {
            x = getPaddingLeft() + minRadius;
        }
        if (x > getWidth()-getPaddingRight() - maxRadius) {
            x = getWidth()-getPaddingRight() - maxRadius;
        }
        // Maps the position linearly between the two end-circle centers. With no padding, width
        // 300 and radii 6 and 30, range is 264, and x = 150 gives 6 + 144 / 264 * 24, about 19.1.
        float range = getWidth()-getPaddingRight() - getPaddingLeft() - minRadius - maxRadius;
        float x2 = x - minRadius - getPaddingLeft();
        return minRadius + 1F * x2 / range * (maxRadius - minRadius);
    }

    private float getSlideX() {
        // Clamping writes back to thumbRadius, so drawing also corrects an out-of-range radius.
        if (thumbRadius < minRadius) {
            thumbRadius = minRadius;
        }
        if (thumbRadius > maxRadius) {
            thumbRadius = maxRadius;
        }
        // Inverse of positionToValue: the radius 19.1 from the example there maps back to about x
        // = 150.
        float range = getWidth()-getPaddingRight() - getPaddingLeft() - minRadius - maxRadius;
        return 1F * (thumbRadius - minRadius) / (maxRadius - minRadius) * range
                + getPaddingLeft() + minRadius;
    }

    public void setOnSeekBarChangeListener(SeekListener listener) {
        seekListener = listener;
    }

    public interface SeekListener {
        void onSeekChanged(ColorfulSeekBar sb, int size);
    }
}
