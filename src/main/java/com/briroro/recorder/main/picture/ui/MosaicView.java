package com.briroro.recorder.main.picture.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a picture fitted in the view and lets the finger paint on it: in PATH mode the stroke
 * uncovers a pixelated copy (mosaic), in BRUSH mode it paints red. Strokes are kept in picture
 * pixels, so getMosaicBitmap applies them at full size.
 */
public class MosaicView extends View {

    public enum Mode {
        NONE, PATH, BRUSH
    }

    public interface OnImageDisplayRectChangedListener {
        void onImageDisplayRectChanged(Rect rect);
    }

    private static final int MOSAIC_BLOCKS = 40;
    private static final float STROKE_DP = 24f;

    private static class Stroke {
        final Path path = new Path();
        final Mode mode;
        final float width;

        Stroke(Mode mode, float width) {
            this.mode = mode;
            this.width = width;
        }
    }

    private volatile Bitmap source;
    private Bitmap mosaic;
    private final List<Stroke> strokes = new ArrayList<>();
    private Stroke current;
    private Mode mode = Mode.NONE;
    private RectF displayRect;
    private OnImageDisplayRectChangedListener rectListener;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MosaicView(Context context) {
        super(context);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MosaicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** May run off the UI thread; large pictures are decoded at a reduced size. */
    public void setSrcPath(String path) {
        setSrcBitmap(BitmapUtils.decodeWithin(path, 2048));
    }

    /** May run off the UI thread. */
    public void setSrcBitmap(final Bitmap bitmap) {
        final Bitmap pixelated = bitmap == null ? null : pixelate(bitmap);
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                source = bitmap;
                mosaic = pixelated;
                strokes.clear();
                updateDisplayRect();
                invalidate();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            new Handler(Looper.getMainLooper()).post(apply);
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnImageDisplayRectChangedListener(OnImageDisplayRectChangedListener listener) {
        rectListener = listener;
    }

    public boolean hasEdits() {
        return !strokes.isEmpty();
    }

    /** The picture is always shown fitted; it is never zoomed or moved. */
    public boolean isTransformed() {
        return false;
    }

    public void clearEdits() {
        strokes.clear();
        invalidate();
    }

    public void resetDisplay() {
        updateDisplayRect();
        invalidate();
    }

    /** Where the picture is drawn in the view, or null before it is laid out. */
    public Rect getImageDisplayRect() {
        if (displayRect == null) {
            return null;
        }
        Rect rect = new Rect();
        displayRect.round(rect);
        return rect;
    }

    public RectF getImageZoomRect() {
        return displayRect == null ? null : new RectF(displayRect);
    }

    /** A full-size copy of the picture with every stroke applied, or null without a picture. */
    public Bitmap getMosaicBitmap() {
        Bitmap bitmap = source;
        if (bitmap == null) {
            return null;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, strokePaint(stroke));
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDisplayRect();
    }

    private void updateDisplayRect() {
        Bitmap bitmap = source;
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        RectF rect = new RectF((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        if (!rect.equals(displayRect)) {
            displayRect = rect;
            if (rectListener != null) {
                rectListener.onImageDisplayRectChanged(getImageDisplayRect());
            }
        }
    }

    private float scale() {
        return displayRect.width() / source.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mode == Mode.NONE || source == null || displayRect == null) {
            return false;
        }
        float x = (event.getX() - displayRect.left) / scale();
        float y = (event.getY() - displayRect.top) / scale();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(mode, STROKE_DP * getResources().getDisplayMetrics().density / scale());
                current.path.moveTo(x, y);
                strokes.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                }
                break;
            default:
                current = null;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = source;
        if (bitmap == null || displayRect == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, displayRect, bitmapPaint);
        canvas.save();
        canvas.translate(displayRect.left, displayRect.top);
        canvas.scale(scale(), scale());
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, strokePaint(stroke));
        }
        canvas.restore();
    }

    private Paint strokePaint(Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.width);
        if (stroke.mode == Mode.PATH && mosaic != null) {
            paint.setShader(new BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(Color.RED);
        }
        return paint;
    }

    /** The picture in square blocks of one colour, at the picture's size. */
    private static Bitmap pixelate(Bitmap bitmap) {
        int block = Math.max(1, Math.max(bitmap.getWidth(), bitmap.getHeight()) / MOSAIC_BLOCKS);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / block),
                Math.max(1, bitmap.getHeight() / block), false);
        Bitmap result = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        if (small != result) {
            small.recycle();
        }
        return result;
    }
}
