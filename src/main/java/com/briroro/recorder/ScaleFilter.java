/*
 * Draws its input either over the whole view (RATIO) or, in CROP mode, into a center-crop
 * rectangle from ScaleTypeUtil for the content and view sizes. The rectangle is recomputed
 * whenever the mode, content size or view size changes and all of them are known, and drawQuad
 * applies it as the viewport for that single draw only.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.opengl.GLES20;

public class ScaleFilter extends BaseFilter {
    private ScaleMode scaleMode = ScaleMode.RATIO;
    private int contentWidth;
    private int contentHeight;

    private int viewWidth;
    private int viewHeight;
    private Rect cropRect;

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.base_frag);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        runPendingTasks();
    }

    @Override
    protected void drawQuad() {
        switch (scaleMode) {
            case RATIO:
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                break;
            case CROP:
                // In CROP mode, before any rectangle exists, the viewport is left as it was.
                if (cropRect != null) {
                    GLES20.glViewport(cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                }
                break;
        }
        super.drawQuad();
        // Restores the full view so later drawing is not confined to the crop.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    /**
     * Needs CROP mode and four nonzero sizes; otherwise cropRect keeps its previous value.
     */
    private void runPendingTasks() {
        if (scaleMode != ScaleMode.CROP || contentWidth == 0 || contentHeight == 0 ||
                viewWidth == 0 || viewHeight == 0) {
            return;
        }
        cropRect = ScaleTypeUtil.calculateRect(viewWidth, viewHeight, contentWidth, contentHeight, ScaleTypeUtil.ScaleType.CENTER_CROP);
    }

    public void setContentSize(int width, int height) {
        if (contentWidth == width && contentHeight == height) {
            return;
        }
        contentWidth = width;
        contentHeight = height;
        runPendingTasks();
    }

    public void setScaleMode(ScaleMode mode) {
        if (scaleMode == mode) {
            return;
        }
        scaleMode = mode;
        runPendingTasks();
        // Only a mode change requests a render; setContentSize does not.
        requestRender();
    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }
}
