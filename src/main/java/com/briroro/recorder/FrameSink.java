package com.briroro.recorder;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the FilterConfig's effects that are active at a time over the frame: each effect's bitmap
 * centred on its anchor, scale times the surface width wide, turned by its rotation and blended
 * by its alpha. Needs a current GL context.
 */
class FrameSink {
    private final FilterConfig config;
    private BasicFilter filter;
    private final Map<Bitmap, Integer> textures = new HashMap<>();
    private int width, height;
    private boolean mirrored;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    FrameSink(FilterConfig config) {
        this.config = config;
    }

    public void init(int width, int height) {
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /** Draws the effects of a frame whose time is given in nanoseconds. */
    public void onFrame(long timeNanos) {
        draw(timeNanos / 1000);
    }

    public void draw(long timeUs) {
        if (width <= 0 || height <= 0) {
            return;
        }
        for (TimelineEffect effect : config.getEffects()) {
            if (!effect.isActiveAt(timeUs)) {
                continue;
            }
            Bitmap bitmap = effect.getBitmap(timeUs);
            if (bitmap == null || bitmap.isRecycled()) {
                continue;
            }
            if (filter == null) {
                filter = new BasicFilter();
                filter.init();
            }
            Integer texture = textures.get(bitmap);
            if (texture == null) {
                texture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
                GlUtil.loadTexture(texture, bitmap, false);
                textures.put(bitmap, texture);
            }
            // The quad spans -1..1; place it in surface pixels, then back to clip space.
            float drawWidth = effect.scale * width;
            float drawHeight = drawWidth * bitmap.getHeight() / bitmap.getWidth();
            Matrix.setIdentityM(mvpMatrix, 0);
            Matrix.scaleM(mvpMatrix, 0, 2f / width, 2f / height, 1);
            Matrix.translateM(mvpMatrix, 0, (effect.anchorX - 0.5f) * width, (0.5f - effect.anchorY) * height, 0);
            Matrix.rotateM(mvpMatrix, 0, -effect.rotation, 0, 0, 1);
            Matrix.scaleM(mvpMatrix, 0, (mirrored ? -1 : 1) * drawWidth / 2, drawHeight / 2, 1);
            // Bitmap rows start at the top, texture rows at the bottom.
            Matrix.setIdentityM(stMatrix, 0);
            Matrix.translateM(stMatrix, 0, 0, 1, 0);
            Matrix.scaleM(stMatrix, 0, 1, -1, 1);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            filter.draw(texture, mvpMatrix, stMatrix, timeUs);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
        }
        for (Integer texture : textures.values()) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        textures.clear();
    }
}
