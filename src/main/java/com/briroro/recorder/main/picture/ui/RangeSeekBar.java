package com.briroro.recorder.main.picture.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical range over a picture of the stitch list: a top and a bottom slider, each a
 * horizontal bar the user drags. Values are pixels from the view's top, between 0 and the scope
 * height; the rows outside the range are dimmed. A disabled slider neither shows nor moves.
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangeListener {
        void onTopChanged(RangeSeekBar view, int value, boolean fromUser);

        void onBottomChanged(RangeSeekBar view, int value, boolean fromUser);

        void onTrackingStateChanged(boolean start, boolean end);
    }

    private static final int SLIDER_HEIGHT = dpToPx(4);
    private static final int TOUCH_SLOP = dpToPx(24);
    private static final int MIN_GAP = dpToPx(30);

    private final Paint sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private OnRangeChangeListener listener;
    private int scopeHeight;
    private int top;
    private int bottom;
    private boolean topEnabled;
    private boolean bottomEnabled;
    /** 1 while the top slider is dragged, 2 for the bottom one, 0 otherwise. */
    private int dragging;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        sliderPaint.setColor(Color.rgb(0xFF, 0x8A, 0x00));
        shadePaint.setColor(Color.argb(0x99, 0, 0, 0));
    }

    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }

    public void setOnSeekBarChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    public void setScopeHeight(int scopeHeight) {
        this.scopeHeight = scopeHeight;
        invalidate();
    }

    public void setRange(int top, int bottom) {
        this.top = clamp(top, 0, scopeHeight);
        this.bottom = clamp(bottom, this.top, scopeHeight);
        invalidate();
    }

    public void setTopSliderEnable(boolean enable) {
        topEnabled = enable;
        invalidate();
    }

    public void setBottomSliderEnable(boolean enable) {
        bottomEnabled = enable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        if (top > 0) {
            canvas.drawRect(0, 0, width, top, shadePaint);
        }
        if (bottom < scopeHeight) {
            canvas.drawRect(0, bottom, width, scopeHeight, shadePaint);
        }
        if (topEnabled) {
            canvas.drawRect(0, top, width, top + SLIDER_HEIGHT, sliderPaint);
        }
        if (bottomEnabled) {
            canvas.drawRect(0, bottom - SLIDER_HEIGHT, width, bottom, sliderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = Math.round(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (topEnabled && Math.abs(y - top) <= TOUCH_SLOP) {
                    dragging = 1;
                } else if (bottomEnabled && Math.abs(y - bottom) <= TOUCH_SLOP) {
                    dragging = 2;
                } else {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onTrackingStateChanged(true, false);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveSlider(y);
                return dragging != 0;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    moveSlider(y);
                    dragging = 0;
                    if (listener != null) {
                        listener.onTrackingStateChanged(false, true);
                    }
                    return true;
                }
                return false;
            default:
                return dragging != 0;
        }
    }

    /** The two sliders keep at least 30 dp of the picture between them. */
    private void moveSlider(int y) {
        if (dragging == 1) {
            top = clamp(y, 0, Math.max(0, bottom - MIN_GAP));
            if (listener != null) {
                listener.onTopChanged(this, top, true);
            }
        } else if (dragging == 2) {
            bottom = clamp(y, Math.min(scopeHeight, top + MIN_GAP), scopeHeight);
            if (listener != null) {
                listener.onBottomChanged(this, bottom, true);
            }
        }
        invalidate();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
