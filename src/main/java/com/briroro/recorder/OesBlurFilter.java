/*
 * Blurs an external OES texture: the constructor switches the bind target, and onInit loads an OES
 * blur shader before reusing the parent's uniform lookup.
 */
package com.briroro.recorder;

import android.opengl.GLES11Ext;

import com.briroro.recorder.Res.Shaders;

public class OesBlurFilter extends GaussianBlurFilter2 {
    public OesBlurFilter() {
        this.setTextureTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    @Override
    protected void onInit() {
        this.initProgramFromRes(Shaders.base_vert, Shaders.oes_dynamic_blur_frag);
        this.initBlurHandles();
    }
}
