/*
 * Turns either a video frame in an external OES texture or an uploaded bitmap into an ordinary 2D
 * texture at the content size by drawing it into its own framebuffer. setImage and setVideoSize
 * set that size through updateSize, which rebuilds the framebuffer and passes the new output
 * texture to the size listener, and they also choose the source type. Each draw binds the
 * framebuffer and draws with OesFilter for video or CopyFilter for images. Error listeners are
 * forwarded to both inner renderers, and outside texture ids are ignored, since both inputs are
 * owned here.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class VideoSourceFilter extends BaseFilter {

    /**
     * The content size, which stays zero until the first setImage or setVideoSize. updateSize
     * compares new sizes against it.
     */
    private int viewWidth;
    private int viewHeight;

    //opengl fbo and output texture
    private int[] frameBuffers = new int[1];
    /**
     * Each holds one framebuffer or output texture, replaced by createFrameBuffer whenever the
     * size changes.
     */
    private int[] outputTextures = new int[1];

    //frame source texture handle
    private int externalTexture;
    private int imageTexture;

    private CopyFilter imageRenderer;
    private OesFilter videoRenderer;

    private SourceType sourceType;
    private TextureChangeListener sizeListener;

    public VideoSourceFilter() {
        videoRenderer = new OesFilter();
        imageRenderer = new CopyFilter();
        // Only the image path is flipped. The video path relies on the transform taken from the
        // SurfaceTexture in updateVideoFrame.
        imageRenderer.setFlipped(true);
    }

    @Override
    protected void onInit() {
        videoRenderer.init();
        imageRenderer.init();
        // The external texture backs the caller's SurfaceTexture, and the 2D texture receives
        // bitmaps; getTexture picks one by source type.
        externalTexture = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        imageTexture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        videoRenderer.setTextureId(externalTexture);
        imageRenderer.setTextureId(imageTexture);
    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }

    private void updateSize(int width, int height) {
        // An unchanged size keeps the framebuffer and does not call the listener again.
        if (viewWidth == width && viewHeight == height) {
            return;
        }

        viewWidth = width;
        viewHeight = height;
        videoRenderer.resize(width, height);
        imageRenderer.resize(width, height);

        try {
            // If creation throws, the error goes to handleError and the listener is not told about
            // a new texture.
            FrameBufferUtil.createFrameBuffer(frameBuffers, outputTextures, width, height);
            if (sizeListener != null) {
                sizeListener.onVideoChange(outputTextures[0], width, height);
            }
        } catch (Exception e) {
            handleError("onVideoChanged", e);
        }

    }

    public void updateVideoFrame(SurfaceTexture texture) {
        //更新变换矩阵
        videoRenderer.updateTransform(texture);
        draw();
    }

    @Override
    public void draw() {
        if (!shouldDraw()) {
            return;
        }
        //1st: 绘制图层
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        // Output lands in outputTextures[0] at the content size, not the on-screen size.
        FrameBufferUtil.bindFrameBuffer(frameBuffers[0], outputTextures[0]);

        // shouldDraw has already ruled out a null sourceType.
        switch (sourceType) {
            case VIDEO:
                videoRenderer.draw();
                break;
            case IMAGE:
                imageRenderer.draw();
                break;
            default:
                break;

        }
        FrameBufferUtil.unbindFrameBuffer();
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        // Listeners are forwarded to both inner renderers instead of being stored through the base
        // class.
        imageRenderer.setErrorListener(listener);
        videoRenderer.setErrorListener(listener);
    }

    @Override
    public int getOutputTexture() {
        return outputTextures[0];
    }

    @Override
    protected void initBuffers() {
        //do-nothing
    }

    @Override
    public boolean shouldDraw() {
        return super.shouldDraw() && sourceType != null;
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        //do-nothing
    }

    @Override
    protected void onRelease() {
        //1st release videoRenderer
        videoRenderer.release();
        //2.release imageRenderer
        imageRenderer.release();
        //3.release externalTexture, image texture
        GLES20.glDeleteTextures(2, new int[]{externalTexture, imageTexture}, 0);
        //4.delete frame buffer and output texture
        FrameBufferUtil.deleteFrameBuffer(frameBuffers[0], outputTextures[0]);
    }

    public void setImage(Bitmap bitmap, int width, int height) {
        // Zero sizes, a missing or recycled bitmap, an earlier error or an uninitialised filter
        // all leave the current source unchanged.
        if (bitmap == null || bitmap.isRecycled()
                || width == 0 || height == 0
                || hasError() || !isInitialized()) {
            return;
        }

        try {
            GlUtil.loadTexture(imageTexture, bitmap, false);
            GlUtil.checkGlError("text Image failure");
        } catch (Exception e) {
            handleError("openImage()", e);
            return;
        }

        updateSize(width, height);
        // IMAGE is chosen only after the upload and resize have run.
        sourceType = SourceType.IMAGE;
    }

    public void setVideoSize(int w, int h) {
        if (w == 0 || h == 0 || hasError() || !isInitialized()) {
            return;
        }

        updateSize(w, h);
        sourceType = SourceType.VIDEO;
    }

    public int getTexture(SourceType type) {
        // Any type other than IMAGE, including null, returns the external video texture.
        return type == SourceType.IMAGE ? imageTexture : externalTexture;
    }

    @Override
    public void setTextureId(int textureId) {
    }



    public SourceType getSourceType() {
        return this.sourceType;
    }

    public void setSizeListener(TextureChangeListener listener) {
        this.sizeListener = listener;
    }

    public interface TextureChangeListener {
        void onVideoChange(int textureId, int width, int height);
    }
}
