/*
 * Feeds the screen into a GifEncoder. start asks the encoder for a Surface and, in its callback,
 * mirrors the display onto it through a VirtualDisplay from the current MediaProjection. Size,
 * quality, delay and frame listener are passed on to the encoder, and setSize must come before
 * start because the virtual display uses the stored width and height, which are -1 until then.
 * stop releases the display and then stops the encoder on another thread.
 */
package com.briroro.recorder;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class GifScreenCapture {
    private GifEncoder recorder;
    private VirtualDisplay virtualDisplay;
    private Context context;
    private int densityDpi;
    private int width = -1;
    private int height = -1;

    public GifScreenCapture(Context context){
        this.context = context;
        recorder = new GifEncoder(context);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // The real display density is stored here for use when creating the virtual display.
        densityDpi = metrics.densityDpi;
    }

    public void setFrameListener(GifEncoder.FrameListener listener, Handler handler){
        recorder.setFrameListener(listener, handler);
    }

    public void start(){
        recorder.start(new GifEncoder.SurfaceCallback() {
            @Override
            public void onSurfaceCreated(Surface surface) {
                // A display is created only while projection is active. Any earlier display is
                // released first, so a repeated surface callback keeps only one display.
                if(ScreenRecordPermissionManager.isProjecting()){
                    if(virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    MediaProjection projection =  ScreenRecordPermissionManager.refreshProjection(context).projection;
                    virtualDisplay = projection.createVirtualDisplay("GIFDisplay",
                            width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                }
            }
        });
    }

    private void releaseDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    public void setSize(int width , int height){
        this.width = width;
        this.height = height;
        recorder.setSize(width, height);
    }

    public void setQuality(int quality){
        recorder.setQuality(quality);
    }

    public void stop(){
        releaseDisplay();
        // The encoder is stopped through ThreadUtils.execute rather than on the calling thread,
        // after the display has stopped feeding frames.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                recorder.stop();
            }
        });
    }

    public void setDelay(int delay){
        recorder.setDelay(delay);
    }
}
