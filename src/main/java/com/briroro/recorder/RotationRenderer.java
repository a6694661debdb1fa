/*
 * GL renderer for captured screen frames that draws through BasicFilter or, on request, an
 * external-OES filter. It rotates the image when the requested orientation disagrees with the
 * frame's shape. Each onFrame first applies any pending rotation to the transform, then draws the
 * overlay list if one is set, while onFrameTime forwards frame times to an optional frame sink.
 * The sink and the overlay are each created at the renderer size and released when replaced or on
 * release.
 */
package com.briroro.recorder;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

class RotationRenderer extends BaseGLRenderer {
    public enum Rotation {
        NOROTATE,
        LANDSCAPE, //水平旋转(匹配横屏)
        VERTICAL,  //垂直旋转(匹更竖屏)
        UPSIDEDOWN_LANDSCAPE, //水平旋转180度
        UPSIDEDOWN_VERTICAL
    }

    private FrameSink drawer;
    private float aspectScale = 1.0f;

    private Rotation requestedRotation = Rotation.NOROTATE;
    private Rotation appliedRotation = Rotation.NOROTATE;
    private final float[] transformMatrix = new float[16];
    private int width;
    private int height;

    RotationRenderer(int width, int height) {
        super(new BasicFilter());
        this.width = width;
        this.height = height;
        setSize(width, height);

        // aspectScale is the squared ratio of the long side to the short side, e.g. 1920x1080
        // gives 1920²/1080², about 3.16; after a quarter turn it stretches the image along one
        // axis.
        int max = Math.max(width, height);
        int min = Math.min(width, height);
        aspectScale = max * max / (min * min * 1.f);

        setFlipped(true);
    }

    public void setFrameListener(FilterConfig listener) {
        // Any earlier sink is released before it is replaced, and null simply removes it.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
        if (listener != null) {
            drawer = new FrameSink(listener);
            drawer.init(width, height);
        }
    }

    private OverlayDrawer overlayDrawer;

    public void setOverlay(TimedItemList list) {
        if (overlayDrawer != null) {
            overlayDrawer.release();
            overlayDrawer = null;
        }
        if (list != null) {
            overlayDrawer = new OverlayDrawer(list);
            overlayDrawer.init(width, height);
        }
    }

    public void setExternalOes(boolean yes) {
        EglRenderer renderer = getEglRenderer();
        if (renderer != null) {
            GLFilter filter = renderer.getFilter();
            if (yes) {
                // The current filter is kept when it is already of the wanted kind, so switching
                // to the mode already in use creates no new filter; with no EGL renderer the call
                // does nothing.
                if (filter == null || !(filter instanceof OesFilter2)) {
                    filter = new OesFilter2();
                }
            } else {
                if (filter == null || filter instanceof OesFilter2) {
                    filter = new BasicFilter();
                }
            }
            renderer.setFilter(filter);
        }
    }

    /**
     * Rotation is requested only when frame shape and orientation disagree: a 1920x1080 frame with
     * orientation 1 gets VERTICAL, and a 1080x1920 frame with 2 gets LANDSCAPE. Square frames and
     * any other value get NOROTATE.
     */
    public void setOrientation(int orientation) {
        // 1: portrait, 2: landscape
        if (width > height && orientation == 1) {
            requestedRotation = Rotation.VERTICAL;
        } else if (width < height && orientation == 2) {
            requestedRotation = Rotation.LANDSCAPE;
        } else {
            requestedRotation = Rotation.NOROTATE;
        }
    }

    public void applyRotation() {
        // The matrix is rebuilt only when the request has changed, so calling this on every frame
        // costs little; NOROTATE leaves the identity.
        if (appliedRotation != requestedRotation) {
            appliedRotation = requestedRotation;
            Matrix.setIdentityM(transformMatrix, 0);
            switch (appliedRotation) {
                case LANDSCAPE:
                    // LANDSCAPE and VERTICAL turn the image a quarter turn about the z axis in
                    // opposite directions and stretch one axis by aspectScale.
                    Matrix.rotateM(transformMatrix, 0, -90f, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, 1, aspectScale, 1f);
                    break;
                case VERTICAL:
                    Matrix.rotateM(transformMatrix, 0, 90f, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, aspectScale, 1f, 1f);
                    break;
                case UPSIDEDOWN_LANDSCAPE:
                    Matrix.rotateM(transformMatrix, 0, -180f, 0f, 0f, 1f);
                    break;
                case UPSIDEDOWN_VERTICAL:
                    Matrix.rotateM(transformMatrix, 0, 90f, 0f, 0f, 1f);
                    Matrix.scaleM(transformMatrix, 0, aspectScale, 1f, 1f);
                    break;
            }
            setTransform(transformMatrix, 0);
        }
    }

    @Override
    public void onFrame(long timestampNanos, SurfaceTexture inputTexture) {
        applyRotation();
        // Rotation is applied before the overlay draws, and the overlay is drawn only once the
        // renderer reports ready.
        if (isReady() && overlayDrawer != null) {
            overlayDrawer.draw(0);
        }
    }

    @Override
    public void onFrameTime(long timeNanos) {
        if (drawer != null) {
            drawer.onFrame(timeNanos);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void release() {
        // Only the sink and the overlay are released here.
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }

        if (overlayDrawer != null) {
            overlayDrawer.release();
            overlayDrawer = null;
        }
    }
}
