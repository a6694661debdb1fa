package com.briroro.recorder;

/**
 * A GL program that draws one texture as a full quad. EglRenderer draws its input through one.
 */
public interface GLFilter {

    /** Builds the program; needs a current GL context. */
    void init();

    /** GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES, the kind of texture the program samples. */
    int getTextureTarget();

    void draw(int textureId, float[] mvpMatrix, float[] stMatrix, long presentationTimeUs);

    void release();
}
