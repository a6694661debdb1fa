package com.briroro.recorder.device;

import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurface;

/**
 * Stand-in for the device's Surface composition into an encoder's input Surface (Robolectric
 * shadows): a Canvas posted into it is an encoded frame (DeviceMediaCodec), and a virtual display
 * set onto it mirrors the screen into it again.
 */
@Implements(Surface.class)
public class DeviceSurface extends ShadowSurface {
    @RealObject
    private Surface real;

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        super.unlockCanvasAndPost(canvas);
        DeviceMediaCodec codec = DeviceMediaCodec.INPUT_SURFACES.get(real);
        if (codec != null) {
            codec.onCanvasFrame();
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void setSurface(Surface surface) {
            DeviceMediaCodec codec = surface == null ? null : DeviceMediaCodec.INPUT_SURFACES.get(surface);
            if (codec != null) {
                codec.onMirrored();
            }
        }
    }
}
