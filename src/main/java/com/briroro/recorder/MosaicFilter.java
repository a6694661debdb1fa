/*
 * Mosaic effect whose fragment shader depends on the FocusShape: BLUR and HEXAGON pick their own
 * shaders, while null and every other shape use the rectangle shader. Only the hexagon shader gets
 * a uRatio uniform, the width-to-height ratio, and it is set each time the matrices are applied.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

public class MosaicFilter extends BaseFilter {
    FocusShape mosaicType;
    int uRatioLocation;
    float ratio;

    public MosaicFilter(FocusShape type) {
        super();
        mosaicType = type;
    }

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, getFragmentShader(mosaicType));
        if (mosaicType == FocusShape.HEXAGON) {
            uRatioLocation = GLES20.glGetUniformLocation(programHandle, "uRatio");
        }
    }

    private int getFragmentShader(FocusShape type) {
        int shader;
        if (type == null) {
            shader = ShaderRes.Shaders.mosaic_rect_frag;
        } else switch (type) {
            case BLUR:
                shader = ShaderRes.Shaders.mosaic_blur_frag;
                break;
            case HEXAGON:
                shader = ShaderRes.Shaders.mosaic_hexagon_frag;
                break;
            default:
                shader = ShaderRes.Shaders.mosaic_rect_frag;
                break;
        }
        return shader;
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // 1.0f forces float division: 1920x1080 gives about 1.78, where integer division would
        // give 1.
        ratio = 1.0f * width / height;
    }

    @Override
    protected void applyMatrices() {
        super.applyMatrices();
        if (mosaicType == FocusShape.HEXAGON) {
            GLES20.glUniform1f(uRatioLocation, ratio);
        }
    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }
}
