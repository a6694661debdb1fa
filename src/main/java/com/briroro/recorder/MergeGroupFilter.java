/*
 * Composites the outputs of several GroupFilters into one offscreen texture. draw clears that
 * texture to opaque black, then copies each group that has an active filter into that group's
 * viewport through an IdentityFilter, in the order the groups were added, so later groups land on
 * top. The passthrough filter is initialized in release and freed in destroy.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

public class MergeGroupFilter {
    private List<GroupFilter> groups = new ArrayList<>(2);
    private int width;
    private int height;
    private int[] framebufferIds = new int[1];
    private int[] textureIds = new int[1];
    private boolean error;
    private ErrorListener errorListener;
    private int drawnWidth;
    private int drawnHeight;
    /**
     * Copies each group's output texture into the shared target.
     */
    private BaseFilter passthroughFilter;

    public MergeGroupFilter() {
        passthroughFilter = new IdentityFilter();
    }

    /**
     * Prepares the passthrough filter that draw uses, flipped to match the offscreen textures it
     * reads.
     */
    public void release() {
        passthroughFilter.init();
        passthroughFilter.setFlipped(true);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw() {
        // The target is rebuilt only when the size changes; until setSize gives a nonzero size,
        // the zero sizes match and no target is created.
        if (drawnWidth != width || drawnHeight != height) {
            try {
                FrameBufferUtil.createFrameBuffer(framebufferIds, textureIds, width, height);
            } catch (Exception e) {
                // The error flag set here stays set until destroy.
                reportError("draw()", e);
                return;
            }
            drawnWidth = width;
            drawnHeight = height;
        }

        FrameBufferUtil.bindFrameBuffer(framebufferIds[0], textureIds[0]);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        for (GroupFilter group : groups) {
            // Groups that would draw nothing, including groups in error, are skipped, so their old
            // output textures are not copied.
            if (!group.hasActiveFilter()) continue;

            // Each group lands in the rect it reports; a GroupFilter reports its frame size at the
            // origin.
            Rect viewport = group.getViewport();
            if (viewport == null) {
                GLES20.glViewport(0, 0, width, height);
            } else {
                GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
            }

            passthroughFilter.setTextureId(group.getOutputTexture());
            passthroughFilter.draw();
        }

        // Restores the full viewport before unbinding, for whatever draws next.
        GLES20.glViewport(0, 0, width, height);
        FrameBufferUtil.unbindFrameBuffer();
    }

    public void destroy() {
        FrameBufferUtil.deleteFrameBuffer(framebufferIds[0], textureIds[0]);
        errorListener = null;
        passthroughFilter.release();
        error = false;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    protected void reportError(String label, Exception e) {
        String msg = label + " " + e.toString();
        Logger.v("MergeGroupFilter", msg);

        error = true;
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    public void addGroup(GroupFilter group) {
        groups.add(group);
    }

    /**
     * Holds the result of the last draw.
     */
    public int getOutputTexture() {
        return textureIds[0];
    }

    public boolean isError() {
        return error;
    }

}
