/*
 * Colour filter that combines the input frame with five lookup textures in one shader pass. onInit
 * compiles the program, resolves the sampler and strength uniforms and loads the textures; each
 * draw binds them to units 3 to 7 and sets strength to 1.0, unbindTexture clears those units, and
 * onRelease deletes the textures.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

public class PhotographFilter extends BaseFilter {

    private int[] mapTextures = {-1,-1,-1,-1,-1};
    private int[] textureLocations = {-1,-1,-1,-1,-1};
    private int strengthLocation;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_photograph_frag);
        strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
        // Sampler names are 1-based: index 0 looks up inputImageTexture1, which pairs with
        // mapTextures[0].
        for (int i=0;i<textureLocations.length;i++){
            textureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i+1));
        }

        mapTextures[0] = FrameBufferUtil.loadTexture(ShaderRes.Textures.photograph_curves);
        mapTextures[1] = FrameBufferUtil.loadTexture(ShaderRes.Textures.photograph_overlay_map_new);
        mapTextures[2] = FrameBufferUtil.loadTexture(ShaderRes.Textures.vignette_map_new);
        mapTextures[3] = FrameBufferUtil.loadTexture(ShaderRes.Textures.photograph_blow_out);
        mapTextures[4] = FrameBufferUtil.loadTexture(ShaderRes.Textures.photograph_map);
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
            // Units start at 3, e.g. i=0 binds photograph_curves to GL_TEXTURE3 and sets
            // inputImageTexture1 to 3, and i=4 uses unit 7.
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
            // Switching back to unit 0 each time leaves GL_TEXTURE0 active when the method
            // returns.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        GLES20.glDeleteTextures(mapTextures.length, mapTextures, 0);
        for (int i=0;i<mapTextures.length;i++){
            // -1 marks each slot as no longer holding a texture.
            mapTextures[i] = -1;
        }
    }

    @Override
    protected String getLogTag() {
        return PhotographFilter.this.getClass().getName();
    }
}
