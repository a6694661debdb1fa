package com.briroro.recorder;

import android.opengl.GLES20;

/**
 * Fairy look: the colour transform of magic_fairy_frag at full strength.
 */
public class FairyFilter extends BaseFilter {

    private int strengthLocation;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_fairy_frag);
        strengthLocation = GLES20.glGetUniformLocation(programHandle, "strength");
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
    protected String getLogTag() {
        return getClass().getName();
    }
}
