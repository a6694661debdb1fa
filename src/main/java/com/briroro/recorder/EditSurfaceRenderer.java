/*
 * Renders each edited video frame onto a width x height surface. The video is placed by a crop,
 * scale and rotation layout, with drawRect as the viewport and cropRect as the scissor box. It may
 * be blended with a mosaic track and may be routed through an offscreen framebuffer so a selected
 * filter can process it. Overlays and a watermark are then drawn at full size. drawFrame tries the
 * blended path first and falls back to direct drawing when blending yields no texture. Geometry
 * setters call updateLayout, which also resizes the video and overlay drawers. The framebuffer is
 * created by the first filter and freed only in release.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * 编辑界面的视频渲染器, 负责裁切, 缩放, 滤镜, 混合及覆盖图的绘制
 */
class EditSurfaceRenderer extends BaseGLRenderer {

    private int width, height, outWidth, outHeight;
    /**
     * canvasRect always spans (0, 0, width, height); nothing resizes it after construction, and
     * updateLayout works on a copy.
     */
    private Rect canvasRect; // 输出画布区域
    private Rect drawRect; // 绘制区域
    private ScaleTypeUtil.ScaleType scaleMode = ScaleTypeUtil.ScaleType.FIT_XY;

    // 视频中需要显示的部分
    private RectF cropRegion = null;
    private FilterType filterType = FilterType.NONE;
    private boolean relativeCrop; // cropRegion是否为相对坐标
    private TimedItemDrawer videoFilter;
    private FrameSink overlayFilter;
    private BaseFilter magicFilter;
    private Boolean mirrored;
    private IdentityFilter rotateFilter;
    private MosaicRenderer blendFilter;
    private WatermarkDrawer watermarkFilter;
    private Rect cropRect; // 裁切区域
    /**
     * -1 means no framebuffer or texture exists yet. The one-element arrays receive the ids that
     * createFrameBuffer generates.
     */
    private int[] fboIds = {-1};
    private int[] texIds = {-1};

    EditSurfaceRenderer(int width, int height, int outWidth, int outHeight) {
        this.width = width;
        this.height = height;
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        canvasRect = new Rect(0, 0, this.width, this.height);
        drawRect = new Rect();
        updateLayout();
        setSurfaceSize(width, height);
        setVideoSize(outWidth, outHeight);
    }

    /**
     * 设置覆盖在输出图像上的覆盖图
     */
    public void setOverlayImage(FilterConfig pic) {
        // The previous overlay is released first, and null just clears it. A new overlay copies
        // the last mirror flag if setMirrored was ever called, and updateLayout gives it the
        // surface size.
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
        if (pic != null) {
            overlayFilter = new FrameSink(pic);
            if (mirrored != null) {
                overlayFilter.setMirrored(mirrored);
            }
        }
        updateLayout();
    }

    /**
     * 设置视频源
     */
    public void setVideoSource(TimedItemList video) {
        if (videoFilter != null) {
            videoFilter.release();
            videoFilter = null;
        }
        if (video != null) {
            videoFilter = new TimedItemDrawer(video);
            if (mirrored != null) {
                videoFilter.setMirrored(mirrored);
            }
        }
        updateLayout();
    }

    /**
     * 设置水印
     */
    public void setWatermark(TimelineEffect wm) {
        if (watermarkFilter != null) {
            watermarkFilter.release();
            watermarkFilter = null;
        }
        if (wm != null) {
            watermarkFilter = new WatermarkDrawer(wm);
            watermarkFilter.setSize(width, height);
        }
    }

    /**
     * 设置需要混合的视频轨道
     */
    public void setBlendSource(MosaicTrack mosaic) {
        // rotateFilter exists only alongside blendFilter, so it is released only when a blend
        // source was already set.
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
            if (rotateFilter != null) {
                rotateFilter.release();
                rotateFilter = null;
            }
        }

        if (mosaic != null) {
            blendFilter = new MosaicRenderer(mosaic);
            // The mosaic renders at video size, while rotateFilter draws its result at surface
            // size. rotateFilter is pre-rotated to the current angle so later setRotation calls
            // only need to apply the difference.
            blendFilter.init(outWidth, outHeight);
            rotateFilter = new IdentityFilter();
            rotateFilter.init();
            rotateFilter.resize(width, height);
            rotateFilter.rotate(getRotation());
        }
    }

    public void setScaleMode(ScaleTypeUtil.ScaleType mode) {
        this.scaleMode = mode;
        updateLayout();
    }

    /**
     * relativeCrop为true时region各边取值[0,1], 按视频尺寸换算
     * 否则region为视频像素坐标
     */
    public void setCropRegion(RectF region, boolean relativeCrop) {
        if (region != null && region.width() > 0 && region.height() > 0) {
            this.relativeCrop = relativeCrop;
            cropRegion = region;
        } else {
            cropRegion = null;
        }
        updateLayout();
    }

    public void setMagicFilterType(FilterType type) {
        // A null or unchanged type is ignored. If the factory returns null, frames are drawn
        // straight to the surface, but an already created framebuffer is kept until release.
        if (type != null && type != filterType) {
            filterType = type;
            if (magicFilter != null) {
                magicFilter.release();
            }
            magicFilter = FilterFactory.createFilter(type);
            if (magicFilter != null) {
                // The offscreen framebuffer is created once, at surface size, and reused by every
                // later filter.
                if (fboIds[0] == -1) {
                    FrameBufferUtil.createFrameBuffer(fboIds, texIds, width, height);
                }
                magicFilter.init();
                magicFilter.resize(width, height);
                magicFilter.setFlipped(true);
                // Filter errors are rethrown as a RuntimeException with a fixed message; the
                // reported text is dropped.
                magicFilter.setErrorListener(new ErrorListener() {
                    @Override
                    public void onError(String msg) {
                        throw new RuntimeException("magic filter error");
                    }
                });
            }
        }
    }

    @Override
    public void setRotation(int angle) {
        if (angle != 0
                && angle != 90
                && angle != 180
                && angle != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + angle);
        }
        // getRotation still returns the old angle here, so rotateFilter is turned by the
        // difference; going from 90 to 270 rotates it by 180. This must run before
        // super.setRotation changes the angle.
        if (rotateFilter != null && angle != getRotation()) {
            rotateFilter.rotate(angle - getRotation());
        }
        super.setRotation(angle);
        /*
         * 由于旋转改变了图像的坐标系, 更新绘制区域
         */
        updateLayout();
    }

    @Override
    public void setMirrored(boolean mirrored) {
        super.setMirrored(mirrored);
        this.mirrored = mirrored;
        if (videoFilter != null) {
            videoFilter.setMirrored(mirrored);
        }
        if (overlayFilter != null) {
            overlayFilter.setMirrored(this.mirrored);
        }
    }

    /**
     * 更新绘制区域
     */
    private void updateLayout() {
        // This uses the same rule as the output surface: 90 or 270 swaps outWidth and outHeight,
        // so 1920x1080 at 270 is laid out as 1080x1920.
        int videoRotation = getRotation();
        /* 需要旋转90或270度才需要翻转宽高 */
        boolean flip = videoRotation / 90 % 2 != 0;

        /*
         * 因为要旋转, 输出画布的尺寸我们认为是旋转后的尺寸, 所以要翻转
         */
        int inputWidth = flip ? outHeight : outWidth;
        int inputHeight = flip ? outWidth : outHeight;

        RectF cropRegion = null;
        /* 处理源裁切区 */
        if (this.cropRegion != null && this.cropRegion.width() > 0 && this.cropRegion.height() > 0) {
            cropRegion = this.cropRegion;
            // Relative edges are fractions of the swapped size; for example, a right edge of 0.5
            // on a 1080-wide layout becomes pixel 540.
            if (this.relativeCrop) {
                cropRegion = new RectF(this.cropRegion.left * inputWidth, this.cropRegion.top * inputHeight,
                        this.cropRegion.right * inputWidth, this.cropRegion.bottom * inputHeight); }
        }
        Rect canvasRect = new Rect(this.canvasRect);

        if (cropRegion != null && cropRegion.width() > 0 && cropRegion.height() > 0) {
            // targetRect, the crop fitted into the canvas by scaleMode, becomes the scissor box.
            // The scale from crop to target is then applied to the whole frame to place drawRect.
            Rect targetRect = ScaleTypeUtil.calculateRect(canvasRect.width(), canvasRect.height(),
                    (int)cropRegion.width(), (int)cropRegion.height(), scaleMode);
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
            drawRect = ScaleTypeUtil.calculateRect(canvasRect.width(), canvasRect.height(),
                    inputWidth, inputHeight, scaleMode);
        }
        Logger.i("EditSurface", "video canvas rect:" + canvasRect.toString());
        Logger.i("EditSurface", "video draw rect:" + drawRect.toString());
        // The video and overlay drawers are always sized to the whole surface, independent of crop
        // and scale mode.
        if (videoFilter != null) {
            videoFilter.setSize(width, height);
        }
        if (overlayFilter != null) {
            overlayFilter.setSize(width, height);
        }
    }

    @Override
    public void drawVideo(long timeUs, SurfaceTexture video) {
        // 绘制视频结果到magic filter
        if (magicFilter != null) {
            // 先绘制到fbo, 供magic filter使用
            FrameBufferUtil.bindFrameBuffer(fboIds[0], texIds[0]);
        }
        if (videoFilter != null) {
            videoFilter.draw(timeUs, getTextureTransform().getMatrix(), video);
        }
        if (magicFilter != null) {
            // Unbinding sends later drawing back to the default framebuffer.
            FrameBufferUtil.unbindFrameBuffer();
        }
    }

    /**
     * Blending is attempted only when a mosaic source is set. A false result means no blended
     * texture for this time, and the direct path then still draws the frame.
     */
    @Override
    protected void drawFrame(long timeUs, SurfaceTexture video) {
        /*
         * 尝试绘制混合渲染器中的内容
         */
        if (blendFilter == null || !drawBlended(timeUs, video)) {
            /*
             * 混合渲染失败走普通绘制路径
             */
            drawDirect(timeUs, video);
        }
    }

    /**
     * 绘制混合画面, 混合渲染没有得到纹理时返回false
     */
    private boolean drawBlended(long timeUs, SurfaceTexture video) {
        // 绘制混合结果
        getTextureTransform().rotate(getRotation());
        // The shared texture transform is rotated only for the mosaic render and turned back right
        // after, so later users see it unchanged.
        int tex = blendFilter.render(timeUs, video, getTextureTransform());
        getTextureTransform().rotate(-getRotation());
        if (tex == 0) {
            return false; // 渲染失败再次走普通绘制路径
        }

        if (magicFilter != null) {
            FrameBufferUtil.bindFrameBuffer(fboIds[0], texIds[0]);
        }

        applyViewport(drawRect);

        if (cropRect != null) {
            /*
             * 填充剪裁
             */
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            /* OpenGL的坐标原点在左下角, 需要转换y坐标 */
            GLES20.glScissor(cropRect.left,height-cropRect.top-cropRect.height(),cropRect.width(),cropRect.height());
        }
        // rotateFilter draws the blended texture through the same drawRect viewport and scissor
        // the direct path uses, so both paths share one layout.
        rotateFilter.setTextureId(tex);
        rotateFilter.draw();

        // 将画布恢复到不需要填充剪裁
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        // Restoring the full viewport lets the filter pass and the overlays cover the whole
        // surface.
        GLES20.glViewport(0, 0, width, height);

        // 应用magic filter
        if (magicFilter != null) {
            FrameBufferUtil.unbindFrameBuffer();
            // The filter reads the offscreen texture filled above and draws it full size to the
            // default framebuffer.
            magicFilter.setTextureId(texIds[0]);
            magicFilter.draw();
        }
        return true;
    }

    /**
     * 不经过混合直接绘制视频
     */
    private void drawDirect(long timeUs, SurfaceTexture video) {
        if (magicFilter != null) {
            FrameBufferUtil.bindFrameBuffer(fboIds[0], texIds[0]);
        }

        applyViewport(drawRect);

        if (cropRect != null) {
            /*
             * 填充剪裁
             */
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(cropRect.left,height-cropRect.top-cropRect.height(),cropRect.width(),cropRect.height());
        }
        // The base renderer draws the SurfaceTexture frame inside the viewport and scissor set
        // here.
        super.drawFrame(timeUs, video);

        // 将画布恢复到不需要填充剪裁
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, width, height);

        if (magicFilter != null) {
            FrameBufferUtil.unbindFrameBuffer();
            magicFilter.setTextureId(texIds[0]);
            magicFilter.draw();
        }
    }

    @Override
    public void drawOverlays(long timeUs) {
        // The overlay uses whatever viewport is current; the watermark after it always gets the
        // full surface.
        if (overlayFilter != null) {
            overlayFilter.draw(timeUs);
        }
        // 恢复viewport
        GLES20.glViewport(0, 0, width, height);
        if (watermarkFilter != null) {
            watermarkFilter.draw(timeUs);
        }
    }

    private void applyViewport(Rect rect) {
        if (rect != null) {
            // This converts a top-left based rect to GL's bottom-left origin: y = height - top -
            // rectHeight, for example 1280 - 100 - 400 = 780.
            GLES20.glViewport(rect.left, height - rect.top - rect.height(), rect.width(), rect.height());
            Logger.i("EditSurface", "background rect:" + rect);
        }
    }

    @Override
    public ByteBuffer readFrame() {
        return readPixels(false);
    }

    @Override
    public void finishFrame() {
        super.finishFrame();
    }

    @Override
    public void release() {
        // Every drawer and filter is released and set to null, and the framebuffer is deleted
        // once, so a second call finds nothing left to free.
        if (overlayFilter != null) {
            overlayFilter.release();
            overlayFilter = null;
        }
        if (videoFilter != null) {
            videoFilter.release();
            videoFilter = null;
        }
        if (watermarkFilter != null) {
            watermarkFilter.release();
            watermarkFilter = null;
        }
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (rotateFilter != null) {
            rotateFilter.release();
            rotateFilter = null;
        }
        if (magicFilter != null) {
            magicFilter.release();
            magicFilter = null;
        }
        if (fboIds[0] != -1) {
            // The framebuffer may outlive a removed magic filter, so it is deleted on its own.
            FrameBufferUtil.deleteFrameBuffer(fboIds[0], texIds[0]);
            fboIds[0] = -1;
            texIds[0] = -1;
        }
    }
}
