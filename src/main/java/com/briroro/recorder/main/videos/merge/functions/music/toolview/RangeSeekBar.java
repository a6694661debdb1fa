package com.briroro.recorder.main.videos.merge.functions.music.toolview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * A bar over [0, max] with a left and a right cursor bounding a range and a needle inside it.
 * Dragging a cursor reports to the cursor listeners.
 */
public class RangeSeekBar extends View {
    public enum CursorType {LEFT, RIGHT, NEEDLE}

    public interface CursorListener {
        void onCursorValueChanged(RangeSeekBar bar, CursorType cursorType, int curValue, boolean fromUser);

        void onCursorDragStart(RangeSeekBar bar, CursorType cursorType);

        void onCursorDragEnd(RangeSeekBar bar, CursorType cursorType);
    }

    private final List<CursorListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Format labelFormat;
    private int max = 100;
    private int left, right = 100, needle;
    private CursorType dragging;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(24);
    }

    public void addCursorListener(CursorListener listener) {
        listeners.add(listener);
    }

    public void setLabelFormat(Format format) {
        this.labelFormat = format;
    }

    public void setMax(int max) {
        this.max = Math.max(max, 0);
        left = 0;
        right = this.max;
        needle = 0;
        invalidate();
    }

    public int getLeftCursorValue() {
        return left;
    }

    public int getRightCursorValue() {
        return right;
    }

    public int getNeedleCursorValue() {
        return needle;
    }

    public void setLeftCursorValue(int value) {
        left = clamp(value, 0, right);
        needle = Math.max(needle, left);
    }

    public void setRightCursorValue(int value) {
        right = clamp(value, left, max);
        needle = Math.min(needle, right);
    }

    public void setNeedleCursorValue(int value, boolean animate) {
        needle = clamp(value, left, right);
        invalidate();
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(v, max));
    }

    private float toX(int value) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (max == 0 ? 0 : w * (float) value / max);
    }

    private int toValue(float x) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        return w <= 0 ? 0 : clamp(Math.round((x - getPaddingLeft()) * max / w), 0, max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setColor(isEnabled() ? 0xffdddddd : 0xfff0f0f0);
        canvas.drawRect(toX(0), cy - 4, toX(max), cy + 4, paint);
        paint.setColor(isEnabled() ? 0xff3478f6 : 0xffaaaaaa);
        canvas.drawRect(toX(left), cy - 4, toX(right), cy + 4, paint);
        canvas.drawCircle(toX(left), cy, 12, paint);
        canvas.drawCircle(toX(right), cy, 12, paint);
        paint.setColor(Color.RED);
        canvas.drawRect(toX(needle) - 2, 0, toX(needle) + 2, getHeight(), paint);
        if (labelFormat != null) {
            paint.setColor(0xff585858);
            canvas.drawText(labelFormat.format(left), toX(left), paint.getTextSize(), paint);
            canvas.drawText(labelFormat.format(right), toX(right), paint.getTextSize(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int value = toValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dl = Math.abs(event.getX() - toX(left));
                float dr = Math.abs(event.getX() - toX(right));
                float dn = Math.abs(event.getX() - toX(needle));
                dragging = dn < dl && dn < dr ? CursorType.NEEDLE : (dl <= dr ? CursorType.LEFT : CursorType.RIGHT);
                for (CursorListener l : listeners) {
                    l.onCursorDragStart(this, dragging);
                }
                moveCursor(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveCursor(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != null) {
                    moveCursor(value);
                    CursorType type = dragging;
                    dragging = null;
                    for (CursorListener l : listeners) {
                        l.onCursorDragEnd(this, type);
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void moveCursor(int value) {
        if (dragging == null) {
            return;
        }
        int cur;
        if (dragging == CursorType.LEFT) {
            setLeftCursorValue(value);
            cur = left;
        } else if (dragging == CursorType.RIGHT) {
            setRightCursorValue(value);
            cur = right;
        } else {
            needle = clamp(value, left, right);
            cur = needle;
        }
        invalidate();
        for (CursorListener l : listeners) {
            l.onCursorValueChanged(this, dragging, cur, true);
        }
    }
}
