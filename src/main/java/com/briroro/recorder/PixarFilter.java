/*
 * Colour filter that samples one curve lookup texture alongside the input frame. onInit resolves
 * the sampler and strength uniforms and loads the texture, drawing binds it to unit 3 as
 * inputImageTexture1 with strength fixed at 1.0, and release deletes it and resets the id to -1.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

public class PixarFilter extends BaseFilter {

    private int[] mapTextures = {-1};
    private int[] textureLocations = {-1};
    private int strengthLocation;


    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_pixar_frag);
        for (int i=0;i<textureLocations.length;i++){
            textureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i+1));
        }
        strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
        mapTextures[0] = FrameBufferUtil.loadTexture(ShaderRes.Textures.pixar_curves);
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }

    @Override
    protected void applyMatrices() {
        super.applyMatrices();
        GLES20.glUniform1f(strengthLocation, 1.0f);
    }

    @Override
    protected void bindInputTexture() {
        super.bindInputTexture();
        for (int i=0; i<mapTextures.length; i++){
            // With a single texture only unit 3 (GL_TEXTURE3) is used, and its sampler is set to
            // 3.
            int unit = 3+i;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapTextures[i]);
            GLES20.glUniform1i(textureLocations[i], unit);
        }
    }

    @Override
    protected void unbindTexture() {
        super.unbindTexture();
        for (int i=0;i<mapTextures.length;i++){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3+i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
            // Leaves unit 0 active after unit 3 has been cleared.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The count of 1 matches the one-element array.
        GLES20.glDeleteTextures(1, mapTextures, 0);
        for (int i=0;i<mapTextures.length;i++){
            mapTextures[i] = -1;
        }
    }

    @Override
    protected String getLogTag() {
        return PixarFilter.this.getClass().getName();
    }
}
