/*
 * Video encoder whose input is the codec's own Surface rather than queued byte buffers.
 * prepareEncoder opens a "video/avc" codec at the requested size through openCodec and starts it;
 * a null surface or any exception makes prepare fail. At the end of the input loop,
 * sendEndOfStream signals end of input on that surface and returns true, so no empty buffer is
 * queued. release drops the surface before the base class tears down the codec.
 */
package com.briroro.recorder;

import android.view.Surface;

public class SurfaceEncoder extends VideoEncoder {

    protected Surface surface;
    /**
     * -1 until the constructor stores the caller's values; passed to openCodec as the requested
     * size.
     */
    private int requestWidth = -1;
    private int requestHeight = -1;

    public SurfaceEncoder(int width, int height, int bitRate, int frameRate, int requestWidth, int requestHeight) {
        super(width, height, bitRate, frameRate);
        this.requestWidth = requestWidth;
        this.requestHeight = requestHeight;
    }


    public Size getVideoSize() {
        // Reports the size rounded by VideoEncoder, which can differ from the requested size.
        return new Size(width, height);
    }

    @Override
    protected boolean prepareEncoder() {
        log("prepare: ");
        try {
            surface = openCodec("video/avc", requestWidth, requestHeight);
            if (surface == null) {
                log("prepare error");
                return false;
            }
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            log("prepare error");
            return false;
        }
        log("prepare finishing");
        return true;
    }

    @Override
    protected void release() {
        if (surface != null) {
            // The surface is released before super.release() stops and releases the codec.
            surface.release();
            surface = null;
        }
        super.release();
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean sendEndOfStream() {
        // Sends end of input once; later calls still return true so that the input thread never
        // queues its own end-of-stream buffer.
        if (!inputEosSent) {
            log("sending EOS to encoder");
            if (codec != null) {
                try {
                    codec.signalEndOfInputStream();
                } catch (IllegalStateException ignored) {
                }
            }
            inputEosSent = true;
            // Counts as pending output only while no stop has been requested, because the base
            // method ignores it after that.
            addPendingOutput();
        }
        return true;
    }

    @Override
    public void addPendingOutput() {
        super.addPendingOutput();
    }

    @Override
    protected void afterStart() {
    }
}
