package com.briroro.recorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;

/**
 * Shows the front or back camera in a TextureView (android.hardware.Camera), turned to the screen
 * rotation given by setOrientation, and tells its listener when the preview runs or fails.
 */
public class CameraPreview implements TextureView.SurfaceTextureListener {

    public interface CameraPreviewListener {
        void onPreviewReady();
        void onPreviewError();
        void onPreviewUpdated();
        void onPreviewPaused();
        void onPreviewResumed();
    }

    private final TextureView textureView;
    private boolean front;
    private boolean started;
    private int rotation = Surface.ROTATION_0;
    private Camera camera;
    private CameraPreviewListener listener;

    public CameraPreview(Context context, TextureView textureView, boolean front) {
        this.textureView = textureView;
        this.front = front;
        textureView.setSurfaceTextureListener(this);
    }

    public static boolean hasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    public static boolean hasBackCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK) >= 0;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    public void setPreviewListener(CameraPreviewListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        if (open()) {
            listener.onPreviewReady();
        }
    }

    public void stop() {
        started = false;
        release();
    }

    public void switchCamera() {
        front = !front;
        release();
        if (started && open()) {
            listener.onPreviewUpdated();
        }
    }

    /** rotation is a Surface.ROTATION_* value. */
    public void setOrientation(int rotation) {
        this.rotation = rotation;
        if (camera != null) {
            camera.setDisplayOrientation(displayOrientation());
        }
    }

    private int displayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK), info);
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /** Opens the camera onto the view's surface once it exists; false when it isn't there yet or fails. */
    private boolean open() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null || camera != null) {
            return false;
        }
        try {
            int id = findCamera(front ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK);
            camera = Camera.open(id);
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewTexture(texture);
            camera.startPreview();
            return true;
        } catch (Exception e) {
            release();
            if (listener != null) {
                listener.onPreviewError();
            }
            return false;
        }
    }

    private void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (started && open()) {
            listener.onPreviewResumed();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (started) {
            release();
            listener.onPreviewPaused();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
