package com.briroro.recorder;

import com.briroro.recorder.Res.Shaders;

public class OesBlurFilter extends GaussianBlurFilter2 {
    public OesBlurFilter() {
        // The texture target must be set before init so binding uses it.
        this.setTextureTarget(36197);
    }

    @Override
    protected void onInit() {
        // Same blur uniforms as the parent, but a different fragment shader.
        this.initProgramFromRes(Shaders.base_vert, Shaders.oes_dynamic_blur_frag);
        this.initBlurHandles();
    }
}
