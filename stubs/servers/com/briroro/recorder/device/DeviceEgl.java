package com.briroro.recorder.device;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's EGL driver (Robolectric shadows; GL itself draws nothing here).
 * {@link DeviceEgl} sets EGL14's EGL_NO_DISPLAY/CONTEXT/SURFACE as the native class init does on
 * a phone (Robolectric leaves them null), and hands each eglSwapBuffers on a window surface over
 * a DeviceMediaCodec input Surface to that codec as a picture, stamped with the time given
 * through eglPresentationTimeANDROID ({@link Presentation}), as a phone's encoder does.
 */
@Implements(EGL14.class)
public class DeviceEgl extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> WINDOWS = Collections.synchronizedMap(new WeakHashMap<>());
    static final Map<EGLSurface, Long> PRESENTATION_NS = Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected static void _nativeClassInit() {
        EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
        EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
                                                       int[] attribs, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ClassParameter.from(long.class, (long) System.identityHashCode(win) | 0x100000000L));
        WINDOWS.put(surface, win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object win = WINDOWS.get(surface);
        DeviceMediaCodec codec = win instanceof Surface ? DeviceMediaCodec.INPUT_SURFACES.get(win) : null;
        if (codec != null) {
            Long ns = PRESENTATION_NS.get(surface);
            codec.onGlFrame(ns != null ? ns : System.nanoTime());
        }
        return true;
    }

    /**
     * EGL as GLSurfaceView's GL thread sees it (its EglHelper; EGL10's classes load outside Robolectric's
     * reach): the display, context and window surface are made and swapped without fail, so the thread
     * calls its renderer as on a phone.
     */
    @Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
    public static class GlSurfaceEgl {
        @Implementation
        protected void start() {
        }

        @Implementation
        protected boolean createSurface() {
            return true;
        }

        @Implementation
        protected javax.microedition.khronos.opengles.GL createGL() {
            return null;
        }

        @Implementation
        protected int swap() {
            return javax.microedition.khronos.egl.EGL10.EGL_SUCCESS;
        }

        @Implementation
        protected void destroySurface() {
        }

        @Implementation
        protected void finish() {
        }
    }

    @Implements(EGLExt.class)
    public static class Presentation {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            PRESENTATION_NS.put(surface, nsecs);
            return true;
        }
    }
}
