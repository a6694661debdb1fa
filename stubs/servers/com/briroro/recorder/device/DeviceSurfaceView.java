package com.briroro.recorder.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

/**
 * Stand-in for the window's surfaces behind SurfaceViews (Robolectric shadows, set for the start and every
 * test in robolectric.properties): a SurfaceView on a window gets its surface created, and sized to the view
 * each time its layout changes, as on a phone. {@link Gl} is GLSurfaceView as the platform runs it (its
 * constructor and GL thread; Robolectric's own shadow leaves its constructor out), over the device's EGL
 * (DeviceEgl.Egl10), so its renderer is created, sized and asked to draw.
 */
public final class DeviceSurfaceView {

    private DeviceSurfaceView() {
    }

    /** The window gives the attached view its surface, then its size after each layout. */
    static void attach(SurfaceView view, ShadowSurfaceView.FakeSurfaceHolder holder) {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        int[] size = {-1, -1};
        Runnable sized = () -> {
            if (view.getWidth() != size[0] || view.getHeight() != size[1]) {
                size[0] = view.getWidth();
                size[1] = view.getHeight();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, size[0], size[1]);
                }
            }
        };
        sized.run();
        view.getViewTreeObserver().addOnGlobalLayoutListener(sized::run);
    }

    @Implements(GLSurfaceView.class)
    public static class Gl extends ShadowGLSurfaceView {
        @RealObject
        private GLSurfaceView real;

        @Implementation
        @Override
        protected void __constructor__(Context context) {
            super.__constructor__(context);
            Shadow.invokeConstructor(GLSurfaceView.class, real, ClassParameter.from(Context.class, context));
        }

        @Implementation
        @Override
        protected void __constructor__(Context context, AttributeSet attrs) {
            super.__constructor__(context, attrs);
            Shadow.invokeConstructor(GLSurfaceView.class, real, ClassParameter.from(Context.class, context),
                    ClassParameter.from(AttributeSet.class, attrs));
        }

        private boolean attaching;

        /** GLSurfaceView's, then (as its super call comes back here) SurfaceView's: the window's surface. */
        @Implementation
        protected void onAttachedToWindow() {
            if (attaching) {
                return;
            }
            attaching = true;
            reflector(GlReflector.class, real).onAttachedToWindow();
            attaching = false;
            attach(real, getFakeSurfaceHolder());
        }

        @Resetter
        public static void reset() {
            ShadowGLSurfaceView.reset();
        }
    }

    @ForType(GLSurfaceView.class)
    interface GlReflector {
        @Direct
        void onAttachedToWindow();
    }
}
