/*
 * Renders a video or image source through three filter layers onto a GLSurfaceView, and hands
 * producers a Surface backed by the source's external texture. onSurfaceCreated initialises the
 * source and gives the Surface to RenderCallback; each new frame calls onFrame, and onDrawFrame
 * then latches the frame and has VideoSourceFilter draw it into an offscreen texture. Through
 * sourceListener that texture becomes the video layer's input. The before and video layers then
 * draw, either on their own or, when afterLayer holds a PARAM filter, offscreen for
 * layerCompositor, whose output becomes afterLayer's input. Most setters post their work through
 * renderCallback.post onto the render thread, and a source error sets failed, which stops drawing
 * and most setters.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MergeGLVideoRender implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer {

    private RenderCallback renderCallback;
    private VideoSourceFilter source;
    private GroupFilter beforeLayer;
    private VideoRenderer videoLayer;
    private GroupFilter afterLayer;
    private IdentityFilter contentRenderer;
    private MergeGroupFilter layerCompositor;

    private SurfaceTexture surfaceTexture;
    private int viewWidth;
    private int viewHeight;
    /**
     * Set when the source reports an error, at surface creation or during a frame, and never
     * cleared in this class. After that, drawing, callbacks and most setters return early.
     */
    private boolean failed;
    private boolean surfaceReady;
    /**
     * Gesture state chosen on ACTION_DOWN and reused for the later events of the same gesture.
     */
    private boolean touchHandled;
    private GroupFilter touchedLayer;
    private OnErrorListener errorListener;
    private VideoChangeListener videoChangeListener;
    private List<GroupFilter> layers;
    private int layerCount;

    public interface OnErrorListener {
        void onError(String error);
    }

    public interface VideoChangeListener {
        void onVideoChange(int texture, int width, int height);
    }

    /**
     * Layers call onChanged to ask for a redraw, which hops to the UI thread before calling
     * onInvalidate, and call post to queue GL work. Both are dropped once failed is set.
     */
    private ChangeCallback layerCallback = new ChangeCallback() {
        @Override
        public void onChanged() {
            if (failed) {
                return;
            }

            ThreadUtils.runOnUiThread(() -> invalidate());
        }

        private void invalidate() {
            renderCallback.onInvalidate();

        }

        @Override
        public void post(Runnable runnable) {
            if (failed) {
                return;
            }
            renderCallback.post(runnable);
        }

    };

    /**
     * Called by the source when it recreates its offscreen framebuffer, so the video layer always
     * samples the current output texture.
     */
    private VideoSourceFilter.TextureChangeListener sourceListener = (texture, width, height) -> {
        handleVideoChange(texture, width, height);
    };

    public MergeGLVideoRender(RenderCallback callback) {
        renderCallback = callback;
        source = new VideoSourceFilter();
        source.setSizeListener(sourceListener);
        contentRenderer = new IdentityFilter();

        beforeLayer = new GroupFilter();
        videoLayer = new VideoRenderer();
        afterLayer = new GroupFilter();
        layerCompositor = new MergeGroupFilter();

        beforeLayer.setCallback(layerCallback);
        videoLayer.setCallback(layerCallback);
        afterLayer.setCallback(layerCallback);
        // Only the before and video layers are merged. afterLayer instead receives the merged
        // result as its input in renderAfterLayer.
        layerCompositor.addGroup(beforeLayer);
        layerCompositor.addGroup(videoLayer);

        // layers is for touch event dispatch, order matters
        layers = new ArrayList<>(3);
        // dispatchTouch walks this list from the end, so afterLayer is hit-tested first and
        // beforeLayer last.
        layers.add(beforeLayer);
        layers.add(videoLayer);
        layers.add(afterLayer);
        layerCount = layers.size();

        // Each component gets its own forwarder, and all of them end in reportError.
        source.setErrorListener(createErrorForwarder());
        contentRenderer.setErrorListener(createErrorForwarder());
        beforeLayer.setErrorListener(createErrorForwarder());
        videoLayer.setErrorListener(createErrorForwarder());
        layerCompositor.setErrorListener(createErrorForwarder());
        afterLayer.setErrorListener(createErrorForwarder());

    }

    private ErrorListener createErrorForwarder() {
        return (error) -> reportError(error);
    }

    private void reportError(String error) {
        // Reporting, logging and notifying the listener do not set failed; only the source's
        // hasError checks stop rendering.
        MergeEventReporter.reportVideoRenderFailEvent(error);
        Logger.d("MergeGLVideoRender", error);
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        source.init();
        videoLayer.enable();
        contentRenderer.init();
        beforeLayer.enable();
        layerCompositor.release();
        afterLayer.enable();
        // Only the source's error state is checked here. On error no SurfaceTexture or Surface is
        // created, so surfaceReady and isReady stay false.
        if (source.hasError()) {
            failed = true;
            return;
        }

        // The SurfaceTexture wraps the source's external OES texture, so frames written to the
        // handed-out Surface land in that texture and trigger onFrameAvailable.
        surfaceTexture = new SurfaceTexture(source.getTexture(SourceType.VIDEO));
        surfaceTexture.setOnFrameAvailableListener(this);
        if (renderCallback != null) {
            renderCallback.onSurfaceReady(new Surface(surfaceTexture));
        }
        surfaceReady = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // The size is stored before the failed check, but the layers are only resized while
        // rendering is still possible.
        viewWidth = width;
        viewHeight = height;
        if (failed) {
            return;
        }
        videoLayer.setSize(width, height);
        contentRenderer.resize(width, height);
        beforeLayer.setSize(width, height);
        layerCompositor.setSize(width, height);
        afterLayer.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Nothing is drawn until the surface exists and setImage or setVideoSize has chosen a
        // source type.
        if (surfaceTexture == null) {
            return;
        }
        if (source.getSourceType() == null || failed) {
            return;
        }

        if (SourceType.VIDEO == source.getSourceType()) {
            // Only video needs updateTexImage to latch the newest frame; an image already sits in
            // its 2D texture.
            surfaceTexture.updateTexImage();
        }

        //first step: update SurfaceTexture and output surface texture filter
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        source.updateVideoFrame(surfaceTexture);// draw  to  FrameBufferUtil.outputTextures[0]

        if (source.hasError()) {
            failed = true;
            return;
        }
        //1 step -END---------------------------------------------------------

        //2 step is draw beforeLayer to screen or mergeLayer
        renderLayer(beforeLayer);

        //3 step is draw videoLayer to screen or mergeLayer
        renderLayer(videoLayer);

        //4 step is draw afterLayer to screen
        if (afterLayer.hasParamFilter()) {
            // With a PARAM filter in afterLayer, the lower layers were only rendered offscreen, so
            // the compositor merges them here. If the compositor reports an error, the frame ends
            // before afterLayer.
            layerCompositor.draw();
            if (layerCompositor.isError()) {
                return;
            }
        }
        renderAfterLayer();
    }

    private void renderLayer(GroupFilter layer) {


        // A layer with no active filter draws nothing and is skipped.
        if (!layer.hasActiveFilter()) {
            return;
        }

        if (afterLayer.hasParamFilter()) {
            // The layer is only switched to PARAM mode and is not put on screen;
            // layerCompositor.draw picks up its output later in the frame.
            layer.renderMode(BlendMode.PARAM);
            return;
        }

        // A null or non-PARAM result means nothing more is done here. Only a PARAM result leaves
        // output in an offscreen texture, which contentRenderer then copies to the screen.
        BlendMode type = layer.render();
        if (type == null) {
            return;
        }

        if (type != BlendMode.PARAM) {
            return;
        }

        Rect rect = layer.getViewport();
        // A layer with no viewport is copied over the whole view.
        if (rect == null) {
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
        } else {
            GLES20.glViewport(rect.left, rect.top, rect.width(), rect.height());
        }

        if (!layer.isError()) {
            contentRenderer.setTextureId(layer.getOutputTexture());
            contentRenderer.draw();
        }

        // The full-view viewport is restored so the next layer starts from it.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    private void renderAfterLayer() {
        if (!afterLayer.hasActiveFilter()) {
            return;
        }

        if (afterLayer.hasParamFilter()) {
            // Without a PARAM filter, afterLayer keeps whatever input texture it already had.
            afterLayer.setInputTexture(layerCompositor.getOutputTexture());
        }

        BlendMode type = afterLayer.render();
        if (type != BlendMode.PARAM) {
            return;
        }

        if (afterLayer.isError()) {
            return;
        }

        contentRenderer.setTextureId(afterLayer.getOutputTexture());
        contentRenderer.draw();
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (renderCallback != null) {
            renderCallback.onFrame();
        }
    }

    public boolean loadImage(String path, int size) {
        if (path == null || failed) {
            return false;
        }

        // Decoding runs on the caller thread, with size passed unchanged to BitmapUtils.
        final Bitmap bitmap = BitmapUtils.decodeBitmap(path, size);
        return loadBitmap(bitmap, true);
    }

    public boolean loadBitmap(Bitmap bitmap, boolean recycle) {
        // A true return only means the upload was queued. source.setImage can still ignore the
        // bitmap, for example if it is recycled or has zero width.
        if (bitmap == null || failed || !surfaceReady) {
            return false;
        }

        renderCallback.post(() -> {
            source.setImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
            videoLayer.setContentSize(bitmap.getWidth(), bitmap.getHeight());
            Logger.info("MergeGLVideoRender", "bitmap:" + bitmap.getWidth() + "  " + bitmap.getHeight());
            // The bitmap is recycled only after setImage has returned on the render thread, and
            // only when the caller passed recycle as true.
            if (recycle) {
                bitmap.recycle();
            }
            // An image produces no SurfaceTexture frame callback, so onFrameAvailable is called by
            // hand to make RenderCallback draw a new frame.
            ThreadUtils.runOnUiThread(() -> refreshAfterBitmap());
        });
        return true;
    }

    private void refreshAfterBitmap() {
        onFrameAvailable(surfaceTexture);
    }

    public void setViewSize(int w, int h) {
        if (failed || !surfaceReady) {
            return;
        }

        renderCallback.post(() -> {
            // This switches the source to VIDEO and, if the size changed, recreates its
            // framebuffer, which calls handleVideoChange through sourceListener.
            source.setVideoSize(w, h);
            videoLayer.setContentSize(w, h);
            ThreadUtils.runOnUiThread(() -> refreshAfterResize());
        });
    }

    private void refreshAfterResize() {
        onFrameAvailable(surfaceTexture);
    }

    public void setRotation(int orientation) {
        if (failed) {
            return;
        }

        renderCallback.post(() -> {
            videoLayer.setRotation(orientation);
        });
    }

    public void setCropRect(RectF rectF) {
        if (failed) {
            return;
        }

        // Unlike the posted setters, this is applied on the caller thread.
        videoLayer.setCropRect(rectF);
    }

    public void setAlpha(float alpha) {
        if (failed) {
            return;
        }

        renderCallback.post(() -> {
            videoLayer.setAlpha(alpha);
        });
    }

    public void setEffect(ScaleMode mode) {
        if (failed) {
            return;
        }

        renderCallback.post(() -> {
            videoLayer.setScaleMode(mode);
        });
    }

    public void setErrorListener(OnErrorListener l) {
        this.errorListener = l;
    }

    /**
     * Wraps the touch event and dispatches it to the layers on the render thread.
     *
     * @param event the touch event from the view
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (failed) {
            return;
        }

        final FilterMotionEvent filterEvent = new FilterMotionEvent(event);
        // The event is wrapped on the caller thread, and hit-testing runs later on the render
        // thread.
        renderCallback.post(() -> dispatchTouch(filterEvent));
    }

    private void dispatchTouch(FilterMotionEvent filterEvent) {
        // On ACTION_DOWN the layers are hit-tested from the top of the list down. The event is
        // moved into layer-local coordinates, and moved back if the layer declines so the next
        // layer sees the original point. For example, a touch at (300,500) over a viewport with
        // left 100 and top 200 reaches the layer as (200,300).
        if (filterEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchedLayer = null;
            touchHandled = false;
            Rect rect;
            for (int i = layerCount - 1; i >= 0; --i) {
                GroupFilter layer = layers.get(i);

                rect = layer.getViewport();
                if (rect == null) {
                    continue;
                }

                if (!rect.contains((int) filterEvent.getX(), (int) filterEvent.getY())) {
                    continue;
                }

                filterEvent.offset(-rect.left, -rect.top);
                if (layer.dispatchTouchEvent(filterEvent)) {
                    touchedLayer = layer;
                    touchHandled = true;
                    break;
                }

                filterEvent.offset(rect.left, rect.top);
            }

        } else {
            // Later events go only to the layer that claimed the down. Once it returns false, the
            // rest of the gesture is ignored.
            if (!touchHandled) {
                return;
            }

            if (touchedLayer != null) {
                final Rect rect = touchedLayer.getViewport();
                filterEvent.offset(-rect.left, -rect.top);
                touchHandled = touchedLayer.dispatchTouchEvent(filterEvent);
            }
        }
        // A redraw is requested after every dispatched event, whether or not any layer handled it.
        renderCallback.onInvalidate();
    }

    public void setMirror(boolean mirror) {
        if (failed) {
            return;
        }
        videoLayer.setMirror(mirror);
    }

    public void setVideoChangeListener(VideoChangeListener listener) {
        videoChangeListener = listener;
    }

    public void requestRender() {
        if (failed) {
            return;
        }

        // The refresh runs on the render thread, where the video layer's GL state lives.
        renderCallback.post(() -> videoLayer.refresh());
    }

    public void setScaleListener(ScaleAndMoveFilter.ScaleListener listener) {
        videoLayer.setScaleListener(listener);
    }

    public void addFilter(final BaseFilter filter, final FilterStage type) {
        // Unlike most setters, adding and removing filters is queued without checking failed.
        renderCallback.post(() -> addFilterToLayer(type, filter));
    }

    private void addFilterToLayer(FilterStage stage, BaseFilter filter) {
        switch (stage) {
            case BEFORE:
                beforeLayer.addFilter(filter);
                break;
            case VIDEO:
                videoLayer.addFilter(filter);
                break;
            case AFTER:
                afterLayer.addFilter(filter);
                break;
            default:
                break;
        }
    }

    public void removeFilter(final BaseFilter filter, final FilterStage type) {
        renderCallback.post(() -> removeFilterFromLayer(type, filter));
    }

    private void removeFilterFromLayer(FilterStage stage, BaseFilter filter) {
        switch (stage) {
            case BEFORE:
                beforeLayer.removeFilter(filter);
                break;
            case VIDEO:
                videoLayer.removeFilter(filter);
                break;
            case AFTER:
                afterLayer.removeFilter(filter);
                break;
            default:
                break;
        }
    }

    private void handleVideoChange(int texture, int width, int height) {
        // This runs on the render thread from the source's updateSize, so the content size and
        // input texture change between frames.
        videoLayer.setContentSize(width, height);
        videoLayer.setInputTexture(texture);
        if (videoChangeListener != null) {
            videoChangeListener.onVideoChange(texture, width, height);
        }
    }

    public boolean isReady() {
        return this.surfaceReady;
    }

    public void release() {
        // Release is queued, so GL objects are freed on the render thread after tasks posted
        // earlier have run.
        renderCallback.post(() -> releaseResources());
    }

    private void releaseResources() {
        // release SurfaceTexture
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        // release source filter
        source.release();
        // release before layer
        beforeLayer.reset();
        // release video layer
        videoLayer.reset();
        // release layer compositor
        layerCompositor.destroy();
        // release after layer
        afterLayer.reset();
        // release identity filter
        contentRenderer.release();

    }

    public interface RenderCallback {
        void onSurfaceReady(Surface surface);

        void onInvalidate();

        void onFrame();

        void post(Runnable runnable);
    }
}
