/*
 * Colour filter that samples two lookup textures alongside the input frame. onInit resolves the
 * uniforms and loads the maps, drawing binds them to units 3 and 4 with strength fixed at 1.0,
 * unbindTexture clears those units, and onRelease deletes both textures and resets the ids to -1.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

public class ValenciaFilter extends BaseFilter {

    private int[] mapTextures = {-1,-1};
    private int[] textureLocations = {-1,-1};
    private int strengthLocation;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_valencia_frag);
        for (int i=0;i<textureLocations.length;i++){
            textureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i+1));
        }
        strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
        // valenciamap pairs with inputImageTexture1 on unit 3 and valenciagradientmap with
        // inputImageTexture2 on unit 4.
        mapTextures[0] = FrameBufferUtil.loadTexture(ShaderRes.Textures.valenciamap);
        mapTextures[1] = FrameBufferUtil.loadTexture(ShaderRes.Textures.valenciagradientmap);
    }

    /**
     * No uniform depends on the frame size, so a resize needs no work here.
     */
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
            int unit = 3+i;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapTextures[i]);
            GLES20.glUniform1i(textureLocations[i], unit);
        }
    }

    @Override
    protected void unbindTexture() {
        super.unbindTexture();
        // Each pass returns to unit 0, so GL_TEXTURE0 is active after unbinding.
        for (int i=0;i<mapTextures.length;i++){
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 3+i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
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
        return ValenciaFilter.this.getClass().getName();
    }
}
