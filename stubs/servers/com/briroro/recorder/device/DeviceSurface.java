package com.briroro.recorder.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's Surfaces on a SurfaceTexture (Robolectric shadows of Surface, one for
 * each graphics mode): each knows the texture it feeds, and under NATIVE graphics, where Robolectric
 * makes no native surface for a texture, a Canvas can still be locked on it and posted, as on a phone.
 * A Canvas posted into an encoder's input Surface is an encoded frame (DeviceMediaCodec), and a
 * virtual display set onto it mirrors the screen into it again.
 */
@Implements(value = Surface.class, shadowPicker = DeviceSurface.Picker.class)
public class DeviceSurface extends ShadowSurface {
    private static final Map<String, WeakReference<SurfaceTexture>> TEXTURES = Collections.synchronizedMap(new HashMap<>());
    @RealObject
    private Surface real;

    /** The SurfaceTexture a Surface was made on, or null. */
    static SurfaceTexture textureOf(Surface surface) {
        WeakReference<SurfaceTexture> texture = TEXTURES.get((String) ReflectionHelpers.getField(surface, "mName"));
        return texture == null ? null : texture.get();
    }

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        TEXTURES.put(texture.toString(), new WeakReference<>(texture));
        return ShadowSurface.nativeCreateFromSurfaceTexture(texture);
    }

    @Implementation
    @Override
    protected void unlockCanvasAndPost(Canvas canvas) {
        super.unlockCanvasAndPost(canvas);
        posted(real);
    }

    /** A Canvas posted into an encoder's input Surface is a frame. */
    static void posted(Surface surface) {
        DeviceMediaCodec codec = DeviceMediaCodec.INPUT_SURFACES.get(surface);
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

    public static class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(DeviceSurface.class, Native.class);
        }
    }

    /** Under NATIVE graphics. */
    @Implements(value = Surface.class, shadowPicker = DeviceSurface.Picker.class)
    public static class Native extends ShadowNativeSurface {
        @RealObject
        private Surface surface;
        private Canvas canvas;

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            TEXTURES.put(texture.toString(), new WeakReference<>(texture));
            return 0;
        }

        private boolean onTexture() {
            return ((long) ReflectionHelpers.getField(surface, "mNativeObject")) == 0 && textureOf(surface) != null;
        }

        @Implementation
        protected boolean isValid() {
            return onTexture() || reflector(SurfaceReflector.class, surface).isValid();
        }

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (!onTexture()) {
                return reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
            }
            if (canvas == null) {
                canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            }
            return canvas;
        }

        /** An encoder's input Surface takes a hardware Canvas too (the live pause picture). */
        @Implementation
        protected Canvas lockHardwareCanvas() {
            return onTexture() ? lockCanvas(null) : reflector(SurfaceReflector.class, surface).lockHardwareCanvas();
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas posted) {
            if (!onTexture()) {
                reflector(SurfaceReflector.class, surface).unlockCanvasAndPost(posted);
            }
            posted(surface);
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        boolean isValid();

        @Direct
        Canvas lockCanvas(Rect dirty);

        @Direct
        Canvas lockHardwareCanvas();

        @Direct
        void unlockCanvasAndPost(Canvas canvas);
    }
}
