package com.briroro.recorder.main.videos.merge.functions.crop.renderview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.BitmapUtils;

/**
 * Picks a part of a picture: a frame of the wanted shape sits in the middle of the view, the
 * picture covers it and is dragged under it, and getPartBitmap cuts out what the frame shows.
 */
public class CropPartView extends View {

    private volatile Bitmap source;
    /** The frame's width over its height, or 0 to use the view's own shape. */
    private float aspect;
    private final RectF frame = new RectF();
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint();

    public CropPartView(Context context) {
        this(context, null);
    }

    public CropPartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** May run off the UI thread. The frame takes the view's shape. */
    public void setSrcPath(String path) {
        load(path, 0f);
    }

    /** May run off the UI thread. The frame takes the shape width:height. */
    public void setSrcPathWithSize(String path, int width, int height) {
        load(path, width > 0 && height > 0 ? width / (float) height : 0f);
    }

    private void load(String path, final float frameAspect) {
        final Bitmap bitmap = BitmapUtils.decodeWithin(path, 2048);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source = bitmap;
                aspect = frameAspect;
                layoutFrame();
                invalidate();
            }
        });
    }

    /** What the frame shows, in picture pixels; null without a picture. */
    public Bitmap getPartBitmap() {
        Bitmap bitmap = source;
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        int x = clamp(Math.round((frame.left - offsetX) / scale), 0, bitmap.getWidth() - 1);
        int y = clamp(Math.round((frame.top - offsetY) / scale), 0, bitmap.getHeight() - 1);
        int w = clamp(Math.round(frame.width() / scale), 1, bitmap.getWidth() - x);
        int h = clamp(Math.round(frame.height() / scale), 1, bitmap.getHeight() - y);
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutFrame();
    }

    /** Centres the frame and scales the picture to cover it, centred. */
    private void layoutFrame() {
        Bitmap bitmap = source;
        int width = getWidth();
        int height = getHeight();
        if (bitmap == null || width == 0 || height == 0) {
            return;
        }
        float frameW = width;
        float frameH = height;
        if (aspect > 0) {
            if (width / (float) height > aspect) {
                frameW = height * aspect;
            } else {
                frameH = width / aspect;
            }
        }
        frame.set((width - frameW) / 2, (height - frameH) / 2, (width + frameW) / 2, (height + frameH) / 2);
        scale = Math.max(frameW / bitmap.getWidth(), frameH / bitmap.getHeight());
        offsetX = frame.centerX() - bitmap.getWidth() * scale / 2;
        offsetY = frame.centerY() - bitmap.getHeight() * scale / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap bitmap = source;
        if (bitmap == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The picture may move only as far as it still covers the frame.
            offsetX = Math.min(frame.left, Math.max(frame.right - bitmap.getWidth() * scale, offsetX + event.getX() - lastX));
            offsetY = Math.min(frame.top, Math.max(frame.bottom - bitmap.getHeight() * scale, offsetY + event.getY() - lastY));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = source;
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, new RectF(offsetX, offsetY,
                offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale), null);
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
    }
}
