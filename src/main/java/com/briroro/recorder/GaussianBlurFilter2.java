/*
 * Draws the input texture through a Gaussian blur fragment shader, scaled to fill the view, and
 * reports OVERLAY as its blend mode. The input size, view size, rotation and an optional
 * normalized crop feed updateCropRect. It computes drawRect, the viewport covering the whole
 * rotated frame, and, when cropping, cropRect, a scissor box that keeps only the crop. drawQuad
 * applies both around the base draw and then restores the full-view state, and applyMatrices adds
 * the blur level and one-pixel step sizes to the uniforms.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.briroro.recorder.Res.Shaders;

public class GaussianBlurFilter2 extends BaseFilter {
    private static final ScaleTypeUtil.ScaleType SCALE_TYPE = ScaleTypeUtil.ScaleType.CENTER_CROP;
    private int viewWidth;
    private int viewHeight;
    private int frameWidth;
    private int frameHeight;
    /**
     * Starts empty, so shouldDraw is false until updateCropRect runs with positive sizes.
     */
    private Rect drawRect;
    /**
     * null means no scissor.
     */
    private Rect cropRect;
    private int uBlurLevelHandle;
    private int uWidthOffsetHandle;
    private int uHeightOffsetHandle;
    private int blurLevel;
    private boolean enabled = true;

    private int rotation = 0;
    private RectF cropRegion;

    public GaussianBlurFilter2() {
        this.drawRect = new Rect();
    }

    @Override
    protected void onInit() {
        this.initProgramFromRes(Shaders.base_vert, Shaders.blur_gaussian_frag);
        this.initBlurHandles();
    }

    /**
     * Protected so that OesBlurFilter can reuse it after loading its own shader. Unlike
     * initProgram, these locations are not checked.
     */
    protected void initBlurHandles() {
        this.uBlurLevelHandle = GLES20.glGetUniformLocation(this.programHandle, "uBlurLevel");
        this.uWidthOffsetHandle = GLES20.glGetUniformLocation(this.programHandle, "uWidthOffset");
        this.uHeightOffsetHandle = GLES20.glGetUniformLocation(this.programHandle, "uHeightOffset");
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.updateCropRect();
    }

    @Override
    protected void applyMatrices() {
        super.applyMatrices();
        GLES20.glUniform1i(this.uBlurLevelHandle, this.blurLevel);
        // Step sizes are one view pixel in normalized units; for example, a 1080-wide view gives
        // 1/1080.
        GLES20.glUniform1f(this.uWidthOffsetHandle, 1.0F / (float)this.viewWidth);
        GLES20.glUniform1f(this.uHeightOffsetHandle, 1.0F / (float)this.viewHeight);
    }

    /**
     * Rotates by the negated difference; for example, going from 0 to 90 calls rotate(-90). No
     * render is requested here.
     */
    public void setRotation(int rotation) {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + rotation);
        } else {
            if (rotation != this.rotation) {
                this.rotate(-(rotation - this.rotation));
                this.rotation = rotation;
                this.updateCropRect();
            }

        }
    }

    /**
     * Ignores a change from null to null and an equal region. Otherwise the region is stored and
     * the layout recomputed.
     */
    public void setCropRegion(RectF cropRegion) {
        if ((cropRegion != null || this.cropRegion != null) && (cropRegion == null || !cropRegion.equals(this.cropRegion))) {
            this.cropRegion = cropRegion;
            this.updateCropRect();
        }
    }

    /**
     * Also replaces the texture id. The layout is recomputed only if the id or the size changed.
     */
    public void setInputSize(int textureId, int width, int height) {
        if (this.getTextureId() != textureId || this.frameWidth != width || this.frameHeight != height) {
            this.setTextureId(textureId);
            this.frameWidth = width;
            this.frameHeight = height;
            this.updateCropRect();
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            this.requestRender();
        }
    }

    /**
     * A render is requested only while enabled, because a disabled filter draws nothing.
     */
    public void setBlurLevel(int level) {
        if (this.blurLevel != level) {
            this.blurLevel = level;
            if (this.isEnabled()) {
                this.requestRender();
            }

        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * At 90 or 270 degrees (rotation / 90 is odd), the frame's width and height are swapped. A
     * crop with zero width or height counts as no crop. Otherwise the crop is converted to pixels,
     * cropRect places it in the view with CENTER_CROP, and drawRect extends the same scale to the
     * whole frame. For example, frame width 1000 with crop 0.2 to 0.6 gives 200 to 600; a cropRect
     * 800 wide at left 0 gives scaleX 2, so drawRect runs from -400 to 1600.
     */
    private void updateCropRect() {
        if (this.frameWidth > 0 && this.frameHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0) {
            boolean intputChange = this.rotation / 90 % 2 != 0;
            int frameWidth = intputChange ? this.frameHeight : this.frameWidth;
            int frameHeight = intputChange ? this.frameWidth : this.frameHeight;
            if (this.cropRegion != null && this.cropRegion.width() > 0.0F && this.cropRegion.height() > 0.0F) {
                RectF cropRegion = new RectF();
                cropRegion.left = (float)frameWidth * this.cropRegion.left;
                cropRegion.right = (float)frameWidth * this.cropRegion.right;
                cropRegion.top = (float)frameHeight * this.cropRegion.top;
                cropRegion.bottom = (float)frameHeight * this.cropRegion.bottom;
                this.cropRect = ScaleTypeUtil.calculateRect(this.viewWidth, this.viewHeight, (int)cropRegion.width(), (int)cropRegion.height(), SCALE_TYPE);
                float scaleX = 1.0F * (float)this.cropRect.width() / cropRegion.width();
                float scaleY = 1.0F * (float)this.cropRect.height() / cropRegion.height();
                this.drawRect.left = (int)((float)this.cropRect.left - scaleX * cropRegion.left);
                this.drawRect.right = (int)((float)this.drawRect.left + scaleX * (float)frameWidth);
                this.drawRect.top = (int)((float)this.cropRect.top - scaleY * cropRegion.top);
                this.drawRect.bottom = (int)((float)this.drawRect.top + scaleY * (float)frameHeight);
            } else {
                this.cropRect = null;
                this.drawRect = ScaleTypeUtil.calculateRect(this.viewWidth, this.viewHeight, frameWidth, frameHeight, SCALE_TYPE);
            }
        }

    }

    /**
     * The scissor test is enabled only when cropping, but it is disabled afterwards in every case,
     * and the viewport is restored to the full view for later filters.
     */
    @Override
    protected void drawQuad() {
        Logger.debug("BgVideoFilter", "draw rect:" + this.drawRect);
        GLES20.glViewport(this.drawRect.left, this.drawRect.top, this.drawRect.width(), this.drawRect.height());
        if (this.cropRect != null) {
            Logger.debug("BgVideoFilter", "crop rect:" + this.cropRect);
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            GLES20.glScissor(this.cropRect.left, this.cropRect.top, this.cropRect.width(), this.cropRect.height());
        }

        super.drawQuad();
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
    }

    @Override
    public boolean shouldDraw() {
        // Also requires a non-empty drawRect, so nothing is drawn before a layout exists.
        return super.shouldDraw() && this.enabled && this.drawRect.width() > 0 && this.drawRect.height() > 0;
    }

    @Override
    public BlendMode getFilterType() {
        return BlendMode.OVERLAY;
    }

    @Override
    protected String getLogTag() {
        return this.getClass().getName();
    }
}
