package com.briroro.recorder.device;

import android.media.projection.MediaProjection;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's app-compat switch on MediaProjection (a Robolectric shadow): as on a
 * phone, a callback must be registered before capture only for apps that target Android 14 or
 * later (Robolectric's compat framework would enable it for every app).
 */
@Implements(MediaProjection.class)
public class DeviceMediaProjection {

    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
