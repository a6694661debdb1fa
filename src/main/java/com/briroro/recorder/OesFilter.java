/*
 * Samples a GL_TEXTURE_EXTERNAL_OES texture, the kind a SurfaceTexture fills, with the OES
 * fragment shader; the constructor sets the target before init.
 */
package com.briroro.recorder;

import android.opengl.GLES11Ext;

public class OesFilter extends BaseFilter {
    public OesFilter() {
        super();
        setTextureTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.oes_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {

    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }
}
