package com.briroro.recorder.device;

import android.media.projection.MediaProjection;
import android.os.Build;

import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.view.Surface;
import android.graphics.SurfaceTexture;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.ref.WeakReference;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's app-compat switch on MediaProjection (a Robolectric shadow): as on a
 * phone, a callback must be registered before capture only for apps that target Android 14 or
 * later (Robolectric's compat framework would enable it for every app). A virtual display onto a
 * DeviceImageReader's Surface gets the screen, as the device composes it; one onto a SurfaceTexture's
 * Surface gets a frame (onFrameAvailable) at the display's pace.
 */
@Implements(MediaProjection.class)
public class DeviceMediaProjection {

    @RealObject
    private MediaProjection real;

    /** A virtual display mirrored onto an ImageReader's Surface gets the screen composed into it. */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                 Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = reflector(ProjectionReflector.class, real)
                .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        DeviceImageReader reader = surface == null ? null : DeviceImageReader.READERS.get(surface);
        if (reader != null) {
            reader.compose();
        }
        SurfaceTexture texture = surface == null ? null : DeviceSurface.textureOf(surface);
        if (texture != null) {
            compose(display, texture);
        }
        return display;
    }

    /** The screen composed into a SurfaceTexture's Surface at 30 frames a second, until the display or texture goes. */
    private static void compose(VirtualDisplay display, SurfaceTexture texture) {
        boolean tracked = display.getToken() != null;
        Thread composer = new Thread(() -> {
            while ((!tracked || display.getToken() != null) && !texture.isReleased()) {
                if (display.getSurface() != null) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
                }
                try {
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "virtual display");
        composer.setDaemon(true);
        composer.start();
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
