/*
 * Paints a horizontal color palette into a bitmap whenever the view gets a nonzero size, and
 * reports the pixel color under the finger to a ColorPickListener. onColorChanging fires on every
 * touch event. onColorPicked also fires when the touch ends with up or cancel.
 */
package com.briroro.recorder.module.floatwindow.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.Logger;

public class ColorView extends View {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Paint bitmapPaint;
    private Rect rect;
    private ColorPickListener pickListener;

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        if (w == 0 || h == 0) return;
        // The previous palette bitmap is recycled before a new one is made for the new size.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        // There are twelve stops: white at 0, ten hues at positions i/11, and black at 1. Each hue
        // is (i - 1) * 360 / 9 in integer math, giving 0, 40, 80 and so on up to 360, so red sits
        // at both ends of the hue run.
        int[] pastels = new int[12];
        float[] pos = new float[12];
        int n = pastels.length;
        pastels[0] = 0xFFFFFFFF;
        pos[0] = 0;
        for (int i = 1; i < n - 1; ++i) {
            pastels[i] = Color.HSVToColor(new float[]{(i - 1) * 360 / (n - 3), 1, 1});
            pos[i] = i * 1F / (n - 1);
        }
        pastels[n - 1] = 0xFF000000;
        pos[n - 1] = 1;

        Shader shader = new LinearGradient(0,0,w, 0,pastels,pos, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // The gradient spans the full width, but only the middle 22/24 is painted with it. Solid
        // white and black strips cover the outer 1/24 on each side, e.g. w = 480 gives white 0-20,
        // gradient 20-460 and black 460-480.
        rect = new Rect(w / 24, 0, w * 23 / 24, h);
        canvas.drawRect(rect, paint);
        paint.setShader(null);
        rect = new Rect(0, 0, w / 24, h);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(rect, paint);
        rect = new Rect(w * 23 / 24, 0, w, h);
        paint.setColor(0xFF000000);
        canvas.drawRect(rect, paint);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        canvas.drawBitmap(bitmap, 0F, 0F, bitmapPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Coordinates are clamped into the bitmap because getPixel throws for positions outside
        // it, which a drag past the view's edge would produce; x = -5 reads column 0.
        if (x < 0) {
            x = 0;
        }
        if (x >= bitmap.getWidth()) {
            x = bitmap.getWidth() - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }
        final int color = bitmap.getPixel(x, y);
        Logger.log("ColorView",
                "You select color is:" + color);
        if (pickListener != null) {
            pickListener.onColorChanging(color);
            int act = event.getAction();
            if (act == MotionEvent.ACTION_CANCEL || act == MotionEvent.ACTION_UP) {
                pickListener.onColorPicked(color);
            }
        }
        return true;
    }

    public void setOnColorPickListener(ColorPickListener listener) {
        pickListener = listener;
    }

    public interface ColorPickListener {
        void onColorChanging(int color);

        void onColorPicked(int color);
    }
}
