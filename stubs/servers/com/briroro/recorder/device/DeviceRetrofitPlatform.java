package com.briroro.recorder.device;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Stand-in for the device's runtime as Retrofit sees it, a Robolectric shadow of retrofit2.Platform (set
 * for all tests in robolectric.properties). On a phone Retrofit finds the Android VM and calls back on the
 * main thread; under this JVM it would call back on OkHttp's threads. Here every Retrofit client calls
 * back on the main thread, as on a phone.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class DeviceRetrofitPlatform {
    @Implementation
    protected Executor defaultCallbackExecutor() {
        return new Handler(Looper.getMainLooper())::post;
    }
}
