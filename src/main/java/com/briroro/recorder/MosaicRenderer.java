/*
 * Applies the mosaic active at a given time to a video frame. render draws the surface texture
 * into the first offscreen texture, then binds the second texture as target and hands the first
 * texture, the config's bitmap and its shape to an OverlayRenderer. Callers receive the second
 * texture's id, or 0 when no mosaic is active. init must precede render, and release frees the GL
 * objects, the pipeline and the track's bitmaps.
 */
package com.briroro.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

public class MosaicRenderer {
    private MosaicTrack track;
    private int width;
    private int height;
    private OverlayRenderer pipeline;

    private int[] framebufferIds = new int[1];
    private int[] textureIds = new int[2];

    public MosaicRenderer(MosaicTrack track) {
        this.track = track;
        pipeline = new OverlayRenderer();
        // Posted work runs at once on the caller's thread, and pipeline errors are rethrown as a
        // RuntimeException.
        pipeline.setRunner(new ChangeCallback() {
            @Override
            public void post(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void onChanged() {
                // ignore
            }
        });
        pipeline.setErrorListener(new ErrorListener() {
            @Override
            public void onError(String error) {
                throw new RuntimeException("mosaic error");
            }
        });
    }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        pipeline.init();
        pipeline.resize(width, height);

        GLES20.glGenFramebuffers(1, framebufferIds, 0);
        // Two RGBA textures at frame size: one receives the raw frame and the other is bound as
        // the mosaic target.
        FrameBufferUtil.createTextures(2, textureIds, 0, GLES20.GL_RGBA, width, height);
    }

    /* render a frame, return frame buffer texture id */
    public int render(long presentationTimeUs, SurfaceTexture surfaceTexture, EglRenderer renderer) {
        MosaicConfig currentConfig = track.findConfigAt(presentationTimeUs);
        // 0 is never a generated texture name, so callers can tell that no mosaic applies.
        if (currentConfig == null) {
            return 0;
        }

        FrameBufferUtil.bind(framebufferIds[0], textureIds[0]);

        // The viewport is set to the full frame so the raw frame fills the offscreen texture.
        GLES20.glViewport(0, 0, width, height);
        renderer.drawFrame(surfaceTexture);

        FrameBufferUtil.bind(framebufferIds[0], textureIds[1]);
        pipeline.setTextureId(textureIds[0]);
        pipeline.setBitmap(currentConfig.bitmap, currentConfig.style);
        FrameBufferUtil.unbind();
        return textureIds[1];
    }

    public void release() {
        deleteGlObjects();
        pipeline.release();
        track.release();
    }

    private void deleteGlObjects() {
        GLES20.glDeleteFramebuffers(1, framebufferIds, 0);
        GLES20.glDeleteTextures(2, textureIds, 0);
    }
}
