package com.briroro.recorder;

import android.os.Build;

/**
 * What PermissionEntry.with(context).request() offers: a runtime request (prompting through
 * PermissionActivity from Android 6, a plain check before) or the app's settings page.
 */
public class RuntimeOptions {
    private static final RequesterFactory FACTORY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? FullPermissionRequest::new : new PermissionRequesterFactory();

    private final PermissionSource source;

    RuntimeOptions(PermissionSource source) {
        this.source = source;
    }

    public PermissionRequest permissions(String... permissions) {
        return FACTORY.createRequest(source).permissions(permissions);
    }

    public SettingsRequest settings() {
        return new SettingsRequest(source);
    }
}
