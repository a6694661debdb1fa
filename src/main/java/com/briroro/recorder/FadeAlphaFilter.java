/*
 * Draws each frame's texture through shaders that keep the sampled RGB but replace alpha with a
 * uniform. That uniform is set on every draw from how far the frame's presentation time lies past
 * the first drawn frame's time. onInit must run after the program is linked, so the uniform
 * location is known before onDraw writes it.
 */
package com.briroro.recorder;

import android.opengl.GLES20;

/**
 * A filter which fades the video in or out by changing its alpha.
 */
public class FadeAlphaFilter extends DefaultRenderer {
    private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\nuniform mat4 uSTMatrix;\nattribute vec4 aPosition;\nattribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n  gl_Position = uMVPMatrix * aPosition;\n  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n}\n";
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nuniform float s_alpha;\nvoid main() {\n    lowp vec4 textureColor = texture2D(sTexture, vTextureCoord);\n    gl_FragColor = vec4(textureColor.rgb, s_alpha);\n}\n";

    private float fadeProgress;
    private long durationUs;
    private long startTimeUs;

    private boolean fadeOut;
    private boolean started;
    private int alphaLocation;

    public FadeAlphaFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        durationUs = 2000000L;
        fadeOut = true;
    }

    /**
     * Create a fading filter
     *
     * @param durationUs fade duration.
     * @param fadeOut fade out if true, or fade in if false.
     */
    public FadeAlphaFilter(long durationUs, boolean fadeOut) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        // A zero or negative duration falls back to two seconds, which also keeps the division in
        // onDraw from dividing by zero.
        this.durationUs = durationUs <= 0 ? 2000000L : durationUs;
        this.fadeOut = fadeOut;
    }

    @Override
    protected void onInit() {
        alphaLocation = GLES20.glGetUniformLocation(programHandle, "s_alpha");
        GlUtil.checkGlError("glGetUniformLocation s_alpha");
        GlUtil.checkLocation(alphaLocation, "s_alpha");
    }

    @Override
    protected void onDraw(long presentationTimeUs) {
        // The first drawn frame's timestamp becomes time zero and is never reset, so one instance
        // fades only once.
        if (!started) {
            started = true;
            startTimeUs = presentationTimeUs;
        }

        // Example: with a 2,000,000 us duration, a frame 500,000 us after the start gives 0.25,
        // clamped to 0..1; a fade out then sends 0.75.
        fadeProgress = 1.0f * (presentationTimeUs - startTimeUs) / durationUs;
        fadeProgress = Math.max(0, Math.min(1, fadeProgress));
        if (fadeOut) {
            fadeProgress = 1.0f - fadeProgress;
        }

        // s_alpha value ranges from 0.0 to 1.0.
        GLES20.glUniform1f(alphaLocation, fadeProgress);
        GlUtil.checkGlError("glUniform1f");
    }

    @Override
    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }
}
