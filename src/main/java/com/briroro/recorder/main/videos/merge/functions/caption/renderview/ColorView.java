/*
 * Horizontal color picker. On its first non-empty size it paints the palette from a resource array
 * into a cached bitmap of equal-width swatches, and a touch picks a color by reading that bitmap's
 * pixel under the finger. Swatch centers run from halfWidth to width minus halfWidth, the same
 * range touches are clamped to. ColorPickListener gets color changes with a fromUser flag, false
 * for setColor and initial sizing and true for touches. ColorTouchListener gets the clamped touch
 * positions.
 */
package com.briroro.recorder.main.videos.merge.functions.caption.renderview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.Logger;

public class ColorView extends View {
    private int[] colors;
    private int colorCount;

    private int halfWidth;
    private int cursorRadius;
    private int cursorBorderWidth;

    private Paint cursorPaint;
    private Paint borderPaint;

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Canvas bitmapCanvas;
    /**
     * Kept as float; each rect edge is truncated separately from i * itemWidth, so rounding does
     * not accumulate across swatches.
     */
    private float itemWidth;
    private int selectedColor;
    private Rect[] colorRects;
    private float offsetX;
    private float cursorX;
    private int borderColor;
    /**
     * setShowCursor does not invalidate, so a change appears at the next redraw.
     */
    private boolean showCursor = false;

    /**
     * Swatch whose color is exactly white, or null; with several white entries the last one is
     * kept.
     */
    private Rect selectedRect;
    private int selectedX;

    public ColorView(Context context) {
        super(context);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Resources resources = getResources();

        cursorBorderWidth = resources.getDimensionPixelSize(R.dimen.color_view_cursor_border_width);

        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(R.color.fenix_colorPrimary));

        borderColor = resources.getColor(R.color.fenix_gray_bright_dark);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getResources().getColor(R.color.fenix_cloud_video_item_disabled_color));
        borderPaint.setStrokeWidth(cursorBorderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Before the first sizing colors is null, so only the value is stored and onSizeChanged later
     * places the cursor and fires the callbacks. After that both callbacks fire at once with
     * fromUser false, even for a color missing from the palette.
     */
    public void setColor(int color) {
        selectedColor = color;
        if (colors != null) {
            cursorX = positionForColor(selectedColor);
            if (pickListener != null) {
                pickListener.onColorChanging(selectedColor, false);
                pickListener.onColorChosen(selectedColor, false);
            }
        }
        invalidate();
    }

    /**
     * Returns the matching swatch center in view coordinates, where offsetX converts from bitmap
     * x. With duplicate colors the last match wins. When nothing matches, the center of the last
     * swatch is returned as the x.
     */
    private float positionForColor(int color) {
        // Integer halving of the rect edges: with the sizing example below, swatch 1 spans 30..60,
        // giving 45, plus offsetX 15 gives view x 60.
        float position = (colorRects[colorCount - 1].left + colorRects[colorCount - 1].right) / 2 + offsetX;
        for (int i = 0; i < colorCount; i++) {
            if (color == colors[i]) {
                position = (colorRects[i].left + colorRects[i].right) / 2 + offsetX;
            }
        }

        return position;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bitmap.createBitmap rejects a zero width or height, so sizing waits for a real size.
        if (w == 0 || h == 0) {
            return;
        }

        // Only the first non-empty size builds the palette; later size changes keep the old bitmap
        // and geometry.
        if (bitmap == null) {
            halfWidth = h / 2;
            cursorRadius = halfWidth - cursorBorderWidth;
            selectedX = halfWidth;

            colors = getResources().getIntArray(R.array.dugif_color_picker_array);
            colorCount = colors.length;
            // The n swatches are sized so their centers run from halfWidth to w - halfWidth.
            // Example: w 300, h 60, 9 colors gives halfWidth 30, itemWidth 240/8 = 30, offsetX 30
            // - 15 = 15, and bitmap width 300 - 30 = 270 = 9 x 30, with centers at view x 30, 60,
            // ..., 270.
            itemWidth = (w - halfWidth * 2f) / (colorCount - 1f);
            offsetX = halfWidth - itemWidth / 2f;
            bitmap = Bitmap.createBitmap((int) (w - offsetX * 2), cursorRadius * 2, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            colorRects = new Rect[colorCount];

            for (int i = 0; i < colorCount; i++) {
                paint.setColor(colors[i]);
                if (i == colorCount - 1) {
                    // The last swatch ends cursorBorderWidth short of the bitmap's right edge
                    // instead of at (i + 1) * itemWidth.
                    colorRects[i] = new Rect((int) (i * itemWidth), 0, bitmap.getWidth() - cursorBorderWidth, cursorRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                } else {
                    colorRects[i] = new Rect((int) (i * itemWidth), 0, (int) ((i + 1) * itemWidth), cursorRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                }

                if (colors[i] == Color.WHITE) {
                    selectedRect = colorRects[i];
                }
            }

            // Same callbacks as setColor, covering a color that was set before the view had a
            // size.
            cursorX = positionForColor(selectedColor);
            if (pickListener != null) {
                pickListener.onColorChanging(selectedColor, false);
                pickListener.onColorChosen(selectedColor, false);
            }
        }

        invalidate();
    }

    private void drawColorBorder(Canvas canvas, Rect rect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        canvas.drawRect(rect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        canvas.drawBitmap(bitmap, offsetX, cursorBorderWidth, bitmapPaint);
        // The 1-pixel outline is drawn into the cached bitmap, not onto this frame's canvas.
        if (selectedRect != null) {
            drawColorBorder(bitmapCanvas, selectedRect);
        }

        if (showCursor) {
            drawCursor(canvas);
        }
    }

    private void drawCursor(Canvas canvas) {
        int centerY = getHeight() / 2;

        cursorPaint.setColor(selectedColor);
        // Integer division by 3: with height 60 and border 6 the fill radius is 30 - 2 = 28, and
        // the ring is stroked at cursorRadius 24 + 4 = 28 with width 6.
        canvas.drawCircle(cursorX, centerY, centerY - cursorBorderWidth / 3, cursorPaint);

        borderPaint.setColor(borderColor);
        canvas.drawCircle(cursorX, centerY, cursorRadius + cursorBorderWidth / 3 * 2, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionX = (int) event.getX();
        int actionY = (int) event.getY();

        // Clamping keeps x between the first and last swatch centers. y is clamped to the bitmap
        // height only for the press listener; the color row read below is halfWidth.
        if (actionX < halfWidth) {
            actionX = halfWidth;
        }
        if (actionX >= getWidth() - halfWidth) {
            actionX = getWidth() - halfWidth;
        }
        if (actionY < 0) {
            actionY = 0;
        }
        if (actionY >= bitmap.getHeight()) {
            actionY = bitmap.getHeight() - 1;
        }

        selectedX = actionX;
        cursorX = selectedX;

        Log.d("ColorView", "onTouchEvent: bitmap w = " + bitmapCanvas.getWidth());

        Log.d("ColorView", "onTouchEvent: x = " + actionX);

        if (pressListener != null) {
            // Every action other than down and move, including cancel and secondary-pointer
            // events, goes to onPressUp.
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                pressListener.onPressDown(actionX, actionY);
            } else if (action == MotionEvent.ACTION_MOVE) {
                pressListener.onPressMove(actionX, actionY);
            } else {
                pressListener.onPressUp(actionX, actionY);
            }
        }

        // Bitmap x is view x minus offsetX. Example from the sizing numbers: a touch at 100 reads
        // bitmap x 85, inside swatch 2 (60..90).
        final int pixel = bitmap.getPixel((int) (selectedX - offsetX), halfWidth);
        Logger.log("ColorView", "You select color is:" + pixel);

        selectedColor = pixel;

        // onColorChanging fires on every event; onColorChosen only when the gesture ends with up
        // or cancel.
        if (pickListener != null) {
            pickListener.onColorChanging(pixel, true);
            int action = event.getAction();
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                pickListener.onColorChosen(pixel, true);
            }
        }

        postInvalidate();

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private ColorPickListener pickListener;

    public void setOnColorPickListener(ColorPickListener listener) {
        pickListener = listener;
    }

    public void setShowCursor(boolean show) {
        showCursor = show;
    }

    public interface ColorPickListener {
        void onColorChanging(int color, boolean fromUser);

        void onColorChosen(int color, boolean fromUser);
    }

    private ColorTouchListener pressListener;

    public void setOnPressDownListener(ColorTouchListener listener) {
        this.pressListener = listener;
    }

    public interface ColorTouchListener {
        void onPressDown(int x, int y);

        void onPressMove(int x, int y);

        void onPressUp(int x, int y);
    }
}
