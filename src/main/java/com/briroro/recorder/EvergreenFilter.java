package com.briroro.recorder;

import android.opengl.GLES20;

/**
 * Evergreen look: the colour transform of magic_evergreen_frag at full strength.
 */
public class EvergreenFilter extends BaseFilter {

    private int strengthLocation;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.magic_evergreen_frag);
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
