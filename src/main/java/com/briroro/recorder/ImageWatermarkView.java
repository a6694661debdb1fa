package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Image watermark: the picture at the item's path, its width a share of the screen's short side and
 * its height of the long side (as a text item measures them), scaled to the container's share of
 * the screen.
 */
public class ImageWatermarkView extends DraggableWatermarkView<DeleteConfirmEvent> {
    private final Bitmap bitmap;
    private final Rect bounds = new Rect();

    public ImageWatermarkView(Context context, DeleteConfirmEvent info, WatermarkContainer container) {
        super(context, info, container);
        bitmap = BitmapFactory.decodeFile(info.path);
    }

    /** Applies changed width and height ratios. */
    public void refreshSize() {
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = DeviceInfo.getScreenWidth(getContext());
        int h = DeviceInfo.getScreenHeight(getContext());
        float scale = Analytics.isFullScreen() ? 1.0f : (Analytics.isLandscape() && !Analytics.isUnifiedLayout()
                ? container.getMeasuredWidth() : container.getMeasuredHeight()) * 1.0f / w;
        setMeasuredDimension(Math.round(info.widthRatio * Math.min(w, h) * scale),
                Math.round(info.heightRatio * Math.max(w, h) * scale));
        if (!Analytics.isFullScreen() && !Analytics.isUnifiedLayout()) {
            clampToContainer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bitmap, null, bounds, null);
        }
    }
}
