/*
 * Reports whether every given permission is granted, stopping at the first that is not; an empty
 * list yields true.
 */
package com.briroro.recorder;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public final class DefaultPermissionChecker implements PermissionChecker2 {
    @Override
    public boolean hasPermissions(Context context, String... permissions) {
        return checkAll(context, Arrays.asList(permissions));
    }

    public boolean checkAll(Context context, List<String> permissions) {
        for (String p : permissions) {
            if (!checkOne(context, p)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkOne(Context context, String permission) {
        // Microphone recording gets the stricter device-level check, which adds a device-model
        // check on top of the standard ones. Every other permission gets the runtime, app-op and
        // controller checks.
        if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
            return PermissionUtils.isGrantedOnDevice(context, permission);
        } else {
            return PermissionUtils.isPermissionGranted(context, permission);
        }
    }
}
