/*
 * Blur filter that draws its input with a gaussian fragment shader, passing the blur level and the
 * size of one pixel in texture coordinates as uniforms. It draws with alpha blending into a
 * centered 16:9 region fitted by center crop, then restores the full viewport.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.opengl.GLES20;

public class GaussianBlurFilter extends BaseFilter {

    private Rect viewport = new Rect();


    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.blur_gaussian_frag);
        blurLevelLocation = GLES20.glGetUniformLocation(programHandle, "uBlurLevel");
        widthOffsetLocation = GLES20.glGetUniformLocation(programHandle, "uWidthOffset");
        heightOffsetLocation = GLES20.glGetUniformLocation(programHandle, "uHeightOffset");
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Stored for the pixel offsets and the viewport. onSizeChanged must run before drawing,
        // since a zero size makes 1.0f / width infinite.
        this.width = width;
        this.height = height;
    }

    private int blurLevelLocation;
    private int widthOffsetLocation;
    private int heightOffsetLocation;
    private int blurLevel;

    private int width, height;


    @Override
    protected void applyMatrices() {
        super.applyMatrices();
        GLES20.glUniform1i(blurLevelLocation, blurLevel);
        // One texel step: at a width of 1280 the offset is 1/1280, about 0.00078.
        GLES20.glUniform1f(widthOffsetLocation, 1.0f / width);
        GLES20.glUniform1f(heightOffsetLocation, 1.0f / height);
    }

    public void setBlurLevel(int level) {
        // The new level reaches the shader on the next applyMatrices call.
        if (blurLevel == level) {
            return;
        }
        blurLevel = level;
    }


    @Override
    protected String getLogTag() {
        return this.getClass().getName();
    }


    @Override
    protected void drawQuad() {
        viewport = ScaleTypeUtil.calculateRect(width, height, 16, 9,
                ScaleTypeUtil.ScaleType.CENTER_CROP);
        GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
        // Blending is switched off and the viewport reset after the draw, so later draws render
        // full-frame without blending.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        super.drawQuad();
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw();
    }

    @Override
    public BlendMode getFilterType() {
        return BlendMode.OVERLAY;
    }
}
