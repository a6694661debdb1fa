package com.briroro.recorder.main.picture.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.CropController;
import com.briroro.recorder.main.picture.ui.MosaicView;

/**
 * The crop window over an image. The crop is kept as a ratio rect (0..1 of the image rect);
 * dragging inside moves it, dragging near a corner resizes it, keeping the aspect ratio when
 * asked. Listeners hear of moves, drags and the end of each edit.
 */
public class CropImageView extends View {

    public interface CropImageListener {
        void onCropRectChanged();

        void onCropRectDragged(float dx, float dy);

        void onCropRectMoved(float dx, float dy);

        void onCropEdited();
    }

    private static final float MIN_RATIO = 0.1f;

    private final RectF cropRatioRect = new RectF(0f, 0f, 1f, 1f);
    private final Rect imageRect = new Rect();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private CropImageListener listener;
    private MosaicView mosaicView;
    private float ratioX = 1;
    private float ratioY = 1;
    private boolean maintainAspectRatio;
    private boolean cropChanged;
    private int touchCorner = -1;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    public void setOnCropImageViewListener(CropImageListener listener) {
        this.listener = listener;
    }

    public void setMosaicView(MosaicView mosaicView) {
        this.mosaicView = mosaicView;
        invalidate();
    }

    /** The crop window starts as the controller's whole image rect, keeping its ratio when the controller asks. */
    public void setCropController(CropController controller) {
        maintainAspectRatio = controller.isKeepRatio();
        cropRatioRect.set(0f, 0f, 1f, 1f);
        setImageRect(controller.getImageRect());
    }

    public void setImageRect(Rect rect) {
        imageRect.set(rect);
        invalidate();
    }

    public void setAspectRatio(float ratioX, float ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
    }

    public void setMaintainAspectRatio(boolean maintain) {
        this.maintainAspectRatio = maintain;
    }

    public RectF getCropRatioRect() {
        return new RectF(cropRatioRect);
    }

    public void setCropRatioRect(RectF rect) {
        cropRatioRect.set(rect);
        invalidate();
    }

    public boolean hasCropChanged() {
        return cropChanged;
    }

    public void resetCrop() {
        cropRatioRect.set(0f, 0f, 1f, 1f);
        cropChanged = false;
        invalidate();
    }

    /** Fits the largest window of the set aspect ratio into the image, centered, when the ratio is kept. */
    public void refreshCropWindow() {
        Rect image = bounds();
        if (maintainAspectRatio && ratioX > 0 && ratioY > 0 && image.width() > 0 && image.height() > 0) {
            float target = ratioX / ratioY;
            float w = image.width();
            float h = w / target;
            if (h > image.height()) {
                h = image.height();
                w = h * target;
            }
            float rw = w / image.width();
            float rh = h / image.height();
            cropRatioRect.set((1f - rw) / 2f, (1f - rh) / 2f, (1f + rw) / 2f, (1f + rh) / 2f);
        } else if (!maintainAspectRatio) {
            cropRatioRect.set(0f, 0f, 1f, 1f);
        }
        cropChanged = true;
        invalidate();
        if (listener != null) {
            listener.onCropRectChanged();
        }
    }

    private Rect bounds() {
        if (!imageRect.isEmpty()) {
            return imageRect;
        }
        if (mosaicView != null && mosaicView.getWidth() > 0) {
            return new Rect(0, 0, mosaicView.getWidth(), mosaicView.getHeight());
        }
        return new Rect(0, 0, getWidth(), getHeight());
    }

    private RectF cropOnScreen() {
        Rect image = bounds();
        return new RectF(image.left + cropRatioRect.left * image.width(), image.top + cropRatioRect.top * image.height(),
                image.left + cropRatioRect.right * image.width(), image.top + cropRatioRect.bottom * image.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF crop = cropOnScreen();
        canvas.drawRect(0, 0, getWidth(), crop.top, shadePaint);
        canvas.drawRect(0, crop.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, getWidth(), crop.bottom, shadePaint);
        canvas.drawRect(crop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchCorner = findCorner(x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                Rect image = bounds();
                if (image.width() <= 0 || image.height() <= 0) {
                    return true;
                }
                float dx = (x - lastX) / image.width();
                float dy = (y - lastY) / image.height();
                lastX = x;
                lastY = y;
                if (touchCorner < 0) {
                    moveBy(dx, dy);
                    if (listener != null) {
                        listener.onCropRectMoved(dx, dy);
                    }
                } else {
                    resizeCorner(touchCorner, dx, dy);
                    if (listener != null) {
                        listener.onCropRectDragged(dx, dy);
                    }
                }
                cropChanged = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchCorner = -1;
                if (listener != null) {
                    listener.onCropEdited();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; -1 when no corner is near. */
    private int findCorner(float x, float y) {
        RectF crop = cropOnScreen();
        float slop = 24 * getResources().getDisplayMetrics().density;
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.left, crop.bottom}, {crop.right, crop.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(corners[i][0] - x) < slop && Math.abs(corners[i][1] - y) < slop) {
                return i;
            }
        }
        return -1;
    }

    private void moveBy(float dx, float dy) {
        dx = Math.max(-cropRatioRect.left, Math.min(1f - cropRatioRect.right, dx));
        dy = Math.max(-cropRatioRect.top, Math.min(1f - cropRatioRect.bottom, dy));
        cropRatioRect.offset(dx, dy);
    }

    private void resizeCorner(int corner, float dx, float dy) {
        RectF r = new RectF(cropRatioRect);
        boolean left = corner == 0 || corner == 2;
        boolean top = corner == 0 || corner == 1;
        if (left) {
            r.left = Math.max(0f, Math.min(r.right - MIN_RATIO, r.left + dx));
        } else {
            r.right = Math.min(1f, Math.max(r.left + MIN_RATIO, r.right + dx));
        }
        if (maintainAspectRatio && ratioX > 0 && ratioY > 0) {
            Rect image = bounds();
            float height = r.width() * image.width() * ratioY / ratioX / image.height();
            if (top) {
                r.top = r.bottom - height;
            } else {
                r.bottom = r.top + height;
            }
            if (r.top < 0f || r.bottom > 1f) {
                return;
            }
        } else if (top) {
            r.top = Math.max(0f, Math.min(r.bottom - MIN_RATIO, r.top + dy));
        } else {
            r.bottom = Math.min(1f, Math.max(r.top + MIN_RATIO, r.bottom + dy));
        }
        cropRatioRect.set(r);
    }
}
