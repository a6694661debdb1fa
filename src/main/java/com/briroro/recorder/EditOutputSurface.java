/*
 * Places decoded video on a width x height GL surface. updateLayout combines the output video
 * size, the current rotation, an optional crop region and the scale mode into drawRect, the
 * viewport for the whole frame, and cropRect, the scissor box for the visible part. onPreDraw
 * applies both before a frame is drawn. onPostDraw disables scissoring, restores the full viewport
 * and draws the overlay on top. onDrawn releases both drawers. The layout is recomputed on
 * construction, on crop changes and on rotation changes, so a new scale mode takes effect at the
 * next of these.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

/**
 * 编辑输出使用的绘制表面, 负责裁切和缩放视频绘制区域
 */
public class EditOutputSurface extends OutputSurface {

    private int width, height, outWidth, outHeight;
    private Rect drawRect = new Rect(); // 绘制区域
    private ScaleTypeUtil.ScaleType scaleMode = ScaleTypeUtil.ScaleType.FIT_XY;

    // 视频中需要显示的部分
    private RectF cropRegion = null;
    private boolean relativeCrop; // cropRegion是否为相对坐标
    private Boolean mirrored;
    private Rect cropRect; // 裁切区域
    private OverlayDrawer videoFilter;
    private FrameSink overlayFilter;

    public EditOutputSurface(int width, int height, int outWidth, int outHeight, boolean eglDrawOneTime) {
        super(width, height, eglDrawOneTime);
        this.width = width;
        this.height = height;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        updateLayout();
        setDefaultBufferSize(outWidth, outHeight);
    }

    /**
     * 设置覆盖在输出图像上的覆盖图
     */
    public void setOverlayImage(FilterConfig pic) {
        // The existing overlay is released before it is replaced, so passing null just removes it.
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
        if (pic != null) {
            overlayFilter = new FrameSink(pic);
            overlayFilter.setSize(width, height);
            if (mirrored != null) {
                overlayFilter.setMirrored(mirrored);
            }
        }
    }

    public void setScaleMode(ScaleTypeUtil.ScaleType mode) {
        this.scaleMode = mode;
    }

    public void setCropRegion(RectF region, boolean relativeCrop) {
        if (region != null && region.width() > 0 && region.height() > 0) {
            this.relativeCrop = relativeCrop;
            cropRegion = region;
        } else {
            cropRegion = null;
        }
        updateLayout();
    }

    @Override
    public void setRotation(int rotation) {
        super.setRotation(rotation);
        updateLayout();
    }

    /**
     * 更新绘制区域
     */
    private void updateLayout() {
        // A rotation of 90 or 270 swaps the layout size. With rotation 90 and a 1280x720 output,
        // 90/90%2 = 1, so inputWidth = 720 and inputHeight = 1280.
        int videoRotation = getRotation();
        /* 需要旋转90或270度才需要翻转宽高 */
        boolean flip = videoRotation / 90 % 2 != 0;

        /*
         * 因为要旋转, 输出画布的尺寸我们认为是旋转后的尺寸, 所以要翻转
         */
        int inputWidth = flip ? outHeight : outWidth;
        int inputHeight = flip ? outWidth : outHeight;

        /* 处理源裁切区 */
        if (cropRegion != null && cropRegion.width() > 0 && cropRegion.height() > 0) {
            RectF cropRegion = this.cropRegion;
            // A relative crop holds fractions of the swapped size. For example, (0.25, 0, 0.75, 1)
            // on 720x1280 becomes (180, 0, 540, 1280) in pixels.
            if (relativeCrop) {
                cropRegion = new RectF(this.cropRegion.left * inputWidth, this.cropRegion.top * inputHeight,
                        this.cropRegion.right * inputWidth, this.cropRegion.bottom * inputHeight); }

            // targetRect is where the crop area appears on the surface and becomes the scissor
            // box. drawRect is then enlarged so the whole frame is drawn at the same scale, with
            // the crop landing on targetRect.
            Rect targetRect = ScaleTypeUtil.calculateRect(width, height, (int)cropRegion.width(), (int)cropRegion.height(), scaleMode);
            /**
             * 逻辑坐标裁切区域, 有可能超出画布区域
             */
            cropRect = targetRect;
            Logger.i("EditSurface", "video crop rect:" + cropRect.toString());
            //缩放比例(输出/原)
            float scaleX = (targetRect.width() * 1f / cropRegion.width());
            float scaleY = (targetRect.height() * 1f / cropRegion.height());
            //源的裁切区在输出的坐标
            drawRect.left = (int) (targetRect.left - cropRegion.left * scaleX);
            drawRect.right = (int) (drawRect.left + inputWidth * scaleX);

            drawRect.top = (int) (targetRect.top - cropRegion.top * scaleY);
            drawRect.bottom = (int) (drawRect.top + inputHeight * scaleY);
        } else {
            cropRect = null;
            drawRect = ScaleTypeUtil.calculateRect(width, height, inputWidth, inputHeight, scaleMode);
        }
        Logger.i("EditSurface", "video draw rect:" + drawRect.toString());
    }

    /**
     * 绘制前设置视口和裁切区域
     */
    @Override
    public void onPreDraw(long ts) {
        if (videoFilter != null) {
            videoFilter.draw(ts);
        }
        // GL counts viewport y from the bottom, so the top-based rect is flipped. With height
        // 1280, top 100 and rect height 400, y = 780.
        GLES20.glViewport(drawRect.left, height - drawRect.top - drawRect.height(), drawRect.width(), drawRect.height());
        if (cropRect != null) {
            /*
             * 填充剪裁
             */
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(cropRect.left,height-cropRect.top-cropRect.height(),cropRect.width(),cropRect.height());
        }
    }

    @Override
    public void onPostDraw(long ts) {
        // 将画布恢复到不需要填充剪裁
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // The full viewport is restored before the overlay so it covers the whole surface, not the
        // crop area.
        GLES20.glViewport(0, 0, width, height);
        if (overlayFilter != null) {
            overlayFilter.draw(ts);
        }
    }

    @Override
    public void onFrameDone() {
        super.onFrameDone();
    }

    @Override
    public void onDrawn() {
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
        if (videoFilter != null) {
            videoFilter.release();
            videoFilter = null;
        }
    }
}
