/*
 * Colour filter that combines the input frame with five lookup textures in one shader pass. onInit
 * resolves the uniforms and loads the textures; each draw binds them to units 3 to 7 and sets
 * strength to 1.0, unbindTexture clears those units, and onRelease deletes the textures and resets
 * the ids to -1.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

public class RecordsFilter extends BaseFilter {

    private int[] mapTextures = {-1,-1,-1,-1,-1};
    private int[] textureLocations = {-1,-1,-1,-1,-1};
    private int strengthLocation;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_records_frag);
        strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
        for (int i=0;i<textureLocations.length;i++){
            textureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i+1));
        }
        // The load order fixes which sampler sees which map: records_process becomes
        // inputImageTexture1 and records_screen inputImageTexture5.
        mapTextures[0] = FrameBufferUtil.loadTexture(ShaderRes.Textures.records_process);
        mapTextures[1] = FrameBufferUtil.loadTexture(ShaderRes.Textures.records_blowout);
        mapTextures[2] = FrameBufferUtil.loadTexture(ShaderRes.Textures.records_contrast);
        mapTextures[3] = FrameBufferUtil.loadTexture(ShaderRes.Textures.records_luma);
        mapTextures[4] = FrameBufferUtil.loadTexture(ShaderRes.Textures.records_screen);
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
            // For example i=2 binds records_contrast to GL_TEXTURE5 and sets inputImageTexture3 to
            // 5.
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
            // Returning to unit 0 leaves GL_TEXTURE0 active when unbinding finishes.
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
        return RecordsFilter.this.getClass().getName();
    }
}
