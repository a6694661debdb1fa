package com.briroro.recorder;

import android.opengl.GLES20;

/**
 * A colour look: the colour transform of one fragment shader at full strength.
 */
public class LookFilter extends BaseFilter {

    private final int fragmentShaderRes;
    private int strengthLocation;

    protected LookFilter(int fragmentShaderRes) {
        this.fragmentShaderRes = fragmentShaderRes;
    }

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, fragmentShaderRes);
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
