package com.briroro.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Owns the texture a SurfaceTexture fills and draws its latest frame through a GLFilter, with a
 * model-view matrix that rotate() and setMatrix() change.
 */
public class EglRenderer {
    private GLFilter filter;
    private int textureId = -1;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    public EglRenderer(GLFilter filter) {
        this.filter = filter;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(stMatrix, 0);
    }

    /** Needs a current GL context. */
    public void init() {
        textureId = GlUtil.createTexture(filter.getTextureTarget());
        filter.init();
    }

    public int getTextureId() {
        return textureId;
    }

    public GLFilter getFilter() {
        return filter;
    }

    /** The new filter samples the same texture; the old one is released. */
    public void setFilter(GLFilter filter) {
        if (filter == this.filter) {
            return;
        }
        if (this.filter != null) {
            this.filter.release();
        }
        this.filter = filter;
        filter.init();
    }

    public float[] getMatrix() {
        return mvpMatrix;
    }

    public void setMatrix(float[] matrix, int offset) {
        System.arraycopy(matrix, offset, mvpMatrix, 0, 16);
    }

    /** Turns the picture by the given degrees, added to the current turn. */
    public void rotate(int degrees) {
        Matrix.rotateM(mvpMatrix, 0, degrees, 0, 0, 1);
    }

    public void draw(SurfaceTexture surfaceTexture) {
        surfaceTexture.getTransformMatrix(stMatrix);
        filter.draw(textureId, mvpMatrix, stMatrix, surfaceTexture.getTimestamp() / 1000);
    }

    public void drawFrame(SurfaceTexture surfaceTexture) {
        draw(surfaceTexture);
    }

    public void release() {
        if (filter != null) {
            filter.release();
        }
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = -1;
    }
}
