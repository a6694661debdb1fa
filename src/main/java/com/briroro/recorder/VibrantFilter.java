/*
 * Colour filter that samples three lookup textures alongside the input frame, one of them from the
 * records_blowout resource that RecordsFilter also uses. onInit loads the maps and resolves the
 * uniforms, drawing binds them to units 3 to 5 with strength fixed at 1.0, and onRelease deletes
 * the textures and resets the ids to -1.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

public class VibrantFilter extends BaseFilter {

    private int[] mapTextures = {-1,-1,-1};
    private int[] textureLocations = {-1,-1,-1};
    private int strengthLocation;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_vibrant_frag);
        // Array position decides pairing: records_blowout goes to inputImageTexture1 on unit 3,
        // overlay_map to inputImageTexture2 on unit 4, vibrant_map to inputImageTexture3 on unit
        // 5.
        mapTextures[0] = FrameBufferUtil.loadTexture(ShaderRes.Textures.records_blowout);
        mapTextures[1] = FrameBufferUtil.loadTexture(ShaderRes.Textures.overlay_map);
        mapTextures[2] = FrameBufferUtil.loadTexture(ShaderRes.Textures.vibrant_map);
        strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
        for (int i=0;i<textureLocations.length;i++){
            textureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i+1));
        }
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
        // Each sampler uniform is set to the same unit number its texture is bound to, starting at
        // 3.
        for (int i=0; i<mapTextures.length; i++){
            int unit = 3+i;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapTextures[i]);
            GLES20.glUniform1i(textureLocations[i], unit);
        }
    }

    @Override
    protected void unbindTexture() {
        super.unbindTexture();
        // Clears units 3 to 5 and leaves GL_TEXTURE0 active afterwards.
        for (int i=0;i<mapTextures.length;i++){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3+i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        GLES20.glDeleteTextures(mapTextures.length, mapTextures, 0);
        for (int i=0;i<mapTextures.length;i++){
            mapTextures[i] = -1;
        }
    }

    @Override
    protected String getLogTag() {
        return VibrantFilter.this.getClass().getName();
    }
}
