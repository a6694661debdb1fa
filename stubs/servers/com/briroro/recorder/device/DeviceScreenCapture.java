package com.briroro.recorder.device;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the system's screen-capture consent (the MediaProjection service): the result
 * Intent that the consent screen returns when the user accepts. MediaProjectionManager turns it
 * into a MediaProjection as on a phone; the projection's virtual displays are Robolectric's.
 */
public final class DeviceScreenCapture {
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";

    private DeviceScreenCapture() {
    }

    public static int resultCode() {
        return Activity.RESULT_OK;
    }

    /** The data Intent of an accepted consent. */
    public static Intent consentData() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) {
                        return binder;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return method.getName().startsWith("can") || method.getName().equals("isValid");
                    }
                    if (type == int.class || type == long.class || type == short.class || type == byte.class) {
                        return type == long.class ? (Object) 0L : (Object) 0;
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                                : method.getName().equals("equals") ? proxy == args[0] : "IMediaProjection stand-in";
                    }
                    return null;
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, (IBinder) binder);
        return data;
    }
}
