package com.briroro.recorder.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;


/**
 * Stand-in for the device's video playback (Robolectric shadow, set for all
 * tests in robolectric.properties): the platform VideoView runs as it is, over the device's media player
 * (DeviceMediaPlayer); the window gives the view its surface (DeviceSurfaceView). No picture is decoded.
 */
@Implements(VideoView.class)
public class DeviceVideoView extends ShadowSurfaceView {

    @RealObject
    private VideoView real;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(SurfaceViewReflector.class, real).onAttachedToWindow();
        DeviceSurfaceView.attach(real, getFakeSurfaceHolder());
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
