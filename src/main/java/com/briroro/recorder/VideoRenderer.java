package com.briroro.recorder;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

/**
 * The preview's video layer: the source picture cropped and turned (CropAndRotateFilter), fitted
 * to the view (ScaleFilter), zoomed and moved by touch (ScaleAndMoveFilter), then shown mirrored
 * and faded as asked; the colour filters the editor adds come after these.
 */
class VideoRenderer extends GroupFilter {
    private final CropAndRotateFilter cropFilter = new CropAndRotateFilter();
    private final ScaleFilter scaleFilter = new ScaleFilter();
    private final ScaleAndMoveFilter moveFilter = new ScaleAndMoveFilter();
    private final OutputFilter outputFilter = new OutputFilter();
    private int contentWidth, contentHeight;

    VideoRenderer() {
        addFilter(cropFilter);
        addFilter(scaleFilter);
        addFilter(moveFilter);
        addFilter(outputFilter);
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        cropFilter.setInputSize(width, height);
        updateContentSize();
    }

    /** The later stages see the picture as cropped and turned. */
    private void updateContentSize() {
        Rect output = cropFilter.getOutputRect();
        int width = output != null && !output.isEmpty() ? output.width() : contentWidth;
        int height = output != null && !output.isEmpty() ? output.height() : contentHeight;
        scaleFilter.setContentSize(width, height);
        moveFilter.setContentSize(width, height);
        notifyChanged();
    }

    public void setRotation(int rotation) {
        cropFilter.setRotation(rotation);
        updateContentSize();
    }

    public void setCropRect(RectF rect) {
        cropFilter.setCropRegion(rect);
        updateContentSize();
    }

    public void setScaleMode(ScaleMode mode) {
        scaleFilter.setScaleMode(mode);
        notifyChanged();
    }

    public void setAlpha(float alpha) {
        outputFilter.alpha = Math.max(0f, Math.min(1f, alpha));
        notifyChanged();
    }

    public void setMirror(boolean mirror) {
        outputFilter.mirror = mirror;
        notifyChanged();
    }

    public void setScaleListener(ScaleAndMoveFilter.ScaleListener listener) {
        moveFilter.setListener(listener);
    }

    public void refresh() {
        notifyChanged();
    }

    /** Mirrors the picture left to right and fades it towards black. */
    private static class OutputFilter extends BaseFilter {
        private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D sTexture;\nuniform float uAlpha;\nuniform float uMirror;\nvoid main() {\n    vec2 coord = vec2(mix(vTextureCoord.x, 1.0 - vTextureCoord.x, uMirror), vTextureCoord.y);\n    vec4 color = texture2D(sTexture, coord);\n    gl_FragColor = vec4(color.rgb * uAlpha, 1.0);\n}\n";
        float alpha = 1f;
        boolean mirror;
        private int alphaLocation;
        private int mirrorLocation;

        @Override
        protected void onInit() {
            initProgram(FrameBufferUtil.loadShaderSource(ShaderRes.Shaders.base_vert), FRAGMENT_SHADER);
            alphaLocation = GLES20.glGetUniformLocation(programHandle, "uAlpha");
            mirrorLocation = GLES20.glGetUniformLocation(programHandle, "uMirror");
        }

        @Override
        protected void onSizeChanged(int width, int height) {
        }

        @Override
        public boolean shouldDraw() {
            return super.shouldDraw() && (alpha < 1f || mirror);
        }

        @Override
        protected void applyMatrices() {
            super.applyMatrices();
            GLES20.glUniform1f(alphaLocation, alpha);
            GLES20.glUniform1f(mirrorLocation, mirror ? 1f : 0f);
        }

        @Override
        protected String getLogTag() {
            return getClass().getName();
        }
    }
}
