/*
 * Copies its input with the base shaders like CopyFilter, but clearFrame has an empty body;
 * MergeGroupFilter draws group textures with it.
 */
package com.briroro.recorder;

public class IdentityFilter extends BaseFilter {
    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }

    @Override
    protected void clearFrame() {

    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }
}
