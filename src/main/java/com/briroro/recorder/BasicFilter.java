package com.briroro.recorder;

import android.opengl.GLES20;

/**
 * The plain program for a 2D texture.
 */
public class BasicFilter extends DefaultRenderer {
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n";

    public BasicFilter() {
        super(vertexShader(), FRAGMENT_SHADER);
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}
