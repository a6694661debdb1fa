/*
 * Draws its input texture unchanged with the base vertex and fragment shaders; a size change needs
 * no work here.
 */
package com.briroro.recorder;

public class CopyFilter extends BaseFilter {
    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }
}
