/*
 * Runs an ordered list of filters as one chain, either through two offscreen ping-pong textures
 * (PARAM) or straight onto the currently bound target (OVERLAY). Callers set the input texture and
 * size, then call render, which uses chooseMode to pick a mode unless renderMode is given one;
 * both render paths first initialize or resize filters through updateFilters. After a PARAM
 * render, getOutputTexture returns the texture the last filter wrote, and MergeGroupFilter reads
 * it together with getViewport to composite groups. Touch events go to filters from the end of the
 * list backward, and a reported error stops rendering and touch handling until reset.
 */
package com.briroro.recorder;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class GroupFilter {
    protected List<BaseFilter> filters = new ArrayList<>();
    /**
     * width/height is the display size given to setSize, while frameWidth/frameHeight is the size
     * filters render at; chooseMode picks PARAM whenever the two differ.
     */
    protected int width;
    protected int height;
    private ChangeCallback callback;
    private int inputTexture;
    /**
     * One framebuffer whose color attachment is switched between the two textures in textureIds;
     * renderParam creates them lazily at the frame size.
     */
    private int[] framebufferIds = new int[1];
    private int[] textureIds = new int[2];
    /**
     * Index of the last texture written in the ping-pong pair, used modulo 2; -1 means the last
     * PARAM pass wrote nothing, so getOutputTexture falls back to the input.
     */
    private int textureIndex = -1;
    /**
     * Filter that consumed an event of the current gesture; later events go only to it until the
     * next ACTION_DOWN clears it.
     */
    private BaseFilter lastTouchedFilter;
    private ErrorListener errorListener;
    /**
     * Set by reportError and cleared only by reset; while it is set, updateFilters does nothing,
     * and hasActiveFilter and dispatchTouchEvent return false, so render returns null.
     */
    private boolean error;
    private int frameWidth;
    private int frameHeight;
    /**
     * Size the ping-pong textures were created at; releaseBuffers zeroes it so the next PARAM
     * render recreates them.
     */
    private int bufferWidth;
    private int bufferHeight;
    private BaseFilter currentFilter;
    private Rect viewport;
    private boolean ready;

    public void enable() {
        ready = true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The display size also becomes the frame size here; applySize is protected, so a subclass
        // can render at a different frame size.
        applySize(width, height);
    }

    protected void applySize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        // true makes every already initialized filter resize too, not only filters being
        // initialized.
        updateFilters(true);
    }

    private void releaseBuffers() {
        GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
        GLES20.glDeleteTextures(2, textureIds, 0);
        bufferWidth = 0;
        bufferHeight = 0;
    }

    private void createFramebuffer(int width, int height) {
        GlUtil.checkGlError("before create framebuffer");

        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        GlUtil.checkGlError("createFrameBuffer: glGenFramebuffers");

        // Only the two textures get storage here; renderParam attaches one of them to the
        // framebuffer before each filter draws.
        FrameBufferUtil.createTextures(2, textureIds, 0, GLES20.GL_RGBA, width, height);

        bufferWidth = width;
        bufferHeight = height;
    }

    /**
     * Initializes, then sizes, any filter not yet initialized, so filters added after setSize are
     * ready at their next render; with resize set, all the others are resized as well.
     */
    private void updateFilters(boolean resize) {
        if (isError()) return;
        int length = filters.size();
        for (int i = 0; i < length; i++) {
            currentFilter = filters.get(i);
            if (!currentFilter.isInitialized()) {
                currentFilter.init();
                currentFilter.resize(frameWidth, frameHeight);
            } else if (resize) {
                currentFilter.resize(frameWidth, frameHeight);
            }
        }
    }

    public BlendMode render() {
        return renderMode(null);
    }

    public BlendMode renderMode(BlendMode mode) {
        // Returns null without drawing when nothing would draw, after an error, or before a
        // positive frame size is known; otherwise it returns the mode used.
        if (!hasActiveFilter() || frameWidth <= 0 || frameHeight <= 0) return null;

        if (mode == null) {
            mode = chooseMode();
        }
        switch (mode) {
            case PARAM:
                renderParam();
                break;
            case OVERLAY:
                renderOverlay();
                break;
            default:
        }
        return mode;
    }

    /**
     * Counts list positions, not drawn filters: the first element is skipped even if it does not
     * draw, and any later drawable PARAM filter forces PARAM. At equal sizes, [PARAM, OVERLAY]
     * gives OVERLAY and [PARAM, PARAM] gives PARAM.
     */
    protected BlendMode chooseMode() {
        if (width != frameWidth || height != frameHeight) {
            return BlendMode.PARAM;
        } else {
            int i = 0;
            for (BaseFilter filter : filters) {
                if (i == 0 || !filter.shouldDraw() || filter.getFilterType() != BlendMode.PARAM) {
                    i++;
                    continue;
                }
                return BlendMode.PARAM;
            }
            return BlendMode.OVERLAY;
        }
    }

    /**
     * Chains filters through the two textures: the first PARAM filter reads the input and writes
     * textureIds[0], the next reads textureIds[0] and writes textureIds[1], the third writes
     * textureIds[0] again, and so on. OVERLAY filters do not advance the index, so they draw on
     * the latest result, or into textureIds[0] when they come first.
     */
    protected void renderParam() {
        // 检查 frame buffer 是否更新
        if (bufferWidth != frameWidth || bufferHeight != frameHeight) {
            releaseBuffers();
            try {
                createFramebuffer(frameWidth, frameHeight);
            } catch (Exception e) {
                // On failure the error flag is set, so later renders return null until reset.
                reportError("createFrameBuffer", e);
                return;
            }
        }

        // 更新滤镜参数
        updateFilters(false);

        // 设置视口为纹理宽高
        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        // Reset on each pass so the chain starts again from the input texture.
        textureIndex = -1;
        // 绑定 frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        // 循环画滤镜
        for (BaseFilter filter : filters) {
            if (!filter.shouldDraw()) continue;
            switch (filter.getFilterType()) {
                case PARAM:
                    if (textureIndex == -1) {
                        // A leading PARAM filter is skipped while no input texture is set, which
                        // leaves the index at -1 for the next filter.
                        if (getInputTexture() <= 0) continue;
                    }
                    filter.setTextureId(
                            (textureIndex == -1) ? getInputTexture() : textureIds[textureIndex % 2]
                    );
                    textureIndex++;
                    break;
                case OVERLAY:
                    if (textureIndex == -1) {
                        textureIndex = 0;
                    }
                    break;
            }
            // 绑定 frame buffer 的纹理
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureIds[textureIndex % 2], 0);
            // Filters drawn into the offscreen textures are flipped; renderOverlay draws them
            // unflipped.
            filter.setFlipped(true);
            filter.draw();
        }

        // 恢复视口为纹理宽高
        GLES20.glViewport(0, 0, frameWidth, frameHeight);

        // 解绑 frame buffer
        FrameBufferUtil.unbindFrameBuffer();
    }

    /**
     * Draws every drawable filter onto whatever framebuffer is bound, with no offscreen textures;
     * only a first drawn PARAM filter is given the input texture, and the others draw with
     * whatever texture they were last given.
     */
    protected void renderOverlay() {
        // 更新滤镜参数
        updateFilters(false);

        // getViewport as written never returns null, so the viewport here is the frame-size rect
        // at the origin.
        Rect clip = getViewport();
        if (clip == null) {
            GLES20.glViewport(0, 0, width, height);
        } else {
            GLES20.glViewport(clip.left, clip.top, clip.width(), clip.height());
        }

        int i = 0;
        for (BaseFilter filter : filters) {
            if (!filter.shouldDraw()) continue;
            // i counts drawn filters, so a PARAM filter that follows a skipped one still counts as
            // first.
            if (i == 0 && filter.getFilterType() == BlendMode.PARAM) {
                if (getInputTexture() > 0) {
                    filter.setTextureId(getInputTexture());
                    filter.setFlipped(false);
                    filter.draw();
                }
            } else {
                filter.setFlipped(false);
                filter.draw();
            }
            i++;
        }

        // Restores the full display size for whatever draws next.
        GLES20.glViewport(0, 0, width, height);
    }

    protected void reportError(String label, Exception e) {
        String msg = label + " " + e.toString();
        Logger.v("GroupFilter", msg);

        error = true;
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    /**
     * Filters stay in the list but are released, and the error listener is dropped, so it has to
     * be set again.
     */
    public void reset() {
        error = false;
        errorListener = null;
        releaseBuffers();
        for (BaseFilter filter : filters) {
            filter.release();
        }
    }

    public void setInputTexture(int inputTexture) {
        this.inputTexture = inputTexture;
    }

    public int getInputTexture() {
        return inputTexture;
    }

    public int getOutputTexture() {
        // After an OVERLAY render this still reports the texture from the last PARAM pass, since
        // only renderParam sets textureIndex.
        if (!(filters.isEmpty() || (textureIndex == -1))) {
            return textureIds[textureIndex % 2];
        } else {
            return getInputTexture();
        }
    }

    public boolean hasActiveFilter() {
        if (isError()) return false;
        for (BaseFilter filter : filters) {
            if (filter.shouldDraw()) return true;
        }
        return false;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Searches from the last filter back to the first; the first filter to consume an event keeps
     * the rest of the gesture.
     */
    public boolean dispatchTouchEvent(FilterMotionEvent event) {
        if (isError()) return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchedFilter = null;
        }

        if (lastTouchedFilter != null) {
            return lastTouchedFilter.onTouchEvent(event);
        }

        int i = filters.size() - 1;
        for (; i >= 0; i--) {
            BaseFilter filter = filters.get(i);
            if (filter.onTouchEvent(event)) {
                lastTouchedFilter = filter;
                return true;
            }
        }
        return false;
    }

    public boolean hasParamFilter() {
        for (BaseFilter filter : filters) {
            if (!filter.shouldDraw()) continue;
            if (filter.getFilterType() == BlendMode.PARAM) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the same Rect on every call, overwritten with the current frame size at the origin,
     * so a held reference changes on the next call.
     */
    public Rect getViewport() {
        if (viewport == null) viewport = new Rect();
        viewport.set(0, 0, frameWidth, frameHeight);
        return viewport;
    }

    /**
     * Filters added after setCallback get the same runner here, and then onChanged fires on the
     * callback, if one is set.
     */
    public void addFilter(BaseFilter filter) {
        filters.add(filter);
        if (callback != null) {
            filter.setRunner(callback);
        }
        notifyChanged();
    }

    /**
     * position must be between 0 and the list size, or List.add throws IndexOutOfBoundsException.
     */
    public void insertFilter(BaseFilter filter, int position) {
        filters.add(position, filter);
        if (callback != null) {
            filter.setRunner(callback);
        }
        notifyChanged();
    }

    public void removeFilter(BaseFilter filter) {
        // The filter is released before it leaves the list, even if it was never in it.
        filter.release();
        filters.remove(filter);
        notifyChanged();
    }

    /**
     * Replaces the runner on every filter already in the list; filters added later get it in
     * addFilter or insertFilter.
     */
    public void setCallback(ChangeCallback runner) {
        callback = runner;
        for (BaseFilter filter : filters) {
            filter.setRunner(runner);
        }
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void notifyChanged() {
        if (callback != null) callback.onChanged();
    }
}
