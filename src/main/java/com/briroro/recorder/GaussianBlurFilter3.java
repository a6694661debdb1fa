/*
 * Draws a bitmap through a blur fragment shader loaded from resources, as an OVERLAY filter that
 * is scaled into the view by ScaleTypeUtil. setImage hands the bitmap to loadImageTexture, which
 * marks an image as present at once and queues the upload into the filter's own 2D texture with
 * post, recording the bitmap size on the render thread. On each draw, applyMatrices sends the blur
 * level and one-pixel offsets as uniforms, and drawQuad narrows the viewport to the computed rect
 * and then restores it. shouldDraw keeps the filter silent until it is enabled and holds an image.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.fenix.videoeditor.screenrecorder.R;

public class GaussianBlurFilter3 extends  BaseFilter {
    int imageWidth;
    int imageHeight;
    /**
     * Sent unchanged to the integer uniform uBlurLevel; setBlurLevel does not clamp it to any
     * range.
     */
    private int blurLevel;
    private int widthOffsetHandle;
    private int heightOffsetHandle;
    private int blurLevelHandle;
    private int viewWidth;
    private int viewHeight;


    int textureId3;
    private boolean hasImage;
    private boolean enabled = true;

    private ScaleTypeUtil.ScaleType scaleType = ScaleTypeUtil.ScaleType.CENTER_CROP;

    @Override
    protected void onInit() {
        //创建着色器,并且获得相关句柄
        initProgramFromRes(R.raw.base_vert, R.raw.blur_gaussian_frag);
        // The handles are looked up once, right after the program is built, and applyMatrices
        // reuses them on every draw.
        blurLevelHandle = GLES20.glGetUniformLocation(programHandle, "uBlurLevel");
        widthOffsetHandle = GLES20.glGetUniformLocation(programHandle, "uWidthOffset");
        heightOffsetHandle = GLES20.glGetUniformLocation(programHandle, "uHeightOffset");

        //加载一个纹理
        textureId3 = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        //给父类传入纹理id
        setTextureId(textureId3);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    protected void applyMatrices() {
        super.applyMatrices();
        GLES20.glUniform1i(blurLevelHandle, blurLevel);
        // The offsets are the size of one pixel in normalised coordinates: a 1080-wide view gives
        // 1/1080, about 0.000926. They depend on onSizeChanged having stored nonzero view sizes
        // first.
        GLES20.glUniform1f(widthOffsetHandle, 1f / viewWidth);
        GLES20.glUniform1f(heightOffsetHandle, 1f / viewHeight);
    }

    public void setImage(Bitmap bitmap) {
        // A recycled bitmap cannot be read, so the call is dropped and the current image stays.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }

        // Passing null with no image loaded changes nothing.
        if (!hasImage && bitmap == null) {
            return;
        }

        if (hasImage && bitmap == null) {
            // Clearing only flips the flag, so shouldDraw turns false. The texture and its pixels
            // are kept until onRelease.
            hasImage = false;
            requestRender();
        } else {
            loadImageTexture(bitmap, false);
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        requestRender();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setBlurLevel(int percent) {
        if (blurLevel == percent) {
            return;
        }

        blurLevel = percent;
        if (isEnabled()) {
            requestRender();
        }
    }

    private void loadImageTexture(final Bitmap bitmap, final boolean needRelease) {
        // The flag is set on the caller thread at once, while the width, height and pixels arrive
        // later on the render thread.
        hasImage = true;
        post(new QueuedTask() {
            @Override
            public void execute() {
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                // needRelease is false on the only path shown (setImage), so the bitmap is passed
                // on as the caller gave it.
                GlUtil.loadTexture(textureId3, GLES20.GL_TEXTURE_2D, bitmap, needRelease);
                requestRender();
            }
        });
    }

    @Override
    protected void drawQuad() {
        // scaleType is CENTER_CROP, and nothing in this class reassigns it.
        final Rect rect = ScaleTypeUtil.calculateRect(viewWidth, viewHeight, imageWidth, imageHeight, scaleType);

        GLES20.glViewport(rect.left, rect.top, rect.width(), rect.height());
        super.drawQuad();
        // The full-view viewport is restored so that filters drawn after this one in the same
        // frame are not clipped to the image rect.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw() && enabled && hasImage;
    }

    @Override
    public BlendMode getFilterType() {
        return BlendMode.OVERLAY;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The texture made in onInit is deleted after the base class has released its program.
        GLES20.glDeleteTextures(1, new int[]{textureId3}, 0);
    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }


}
