/*
 * Static entry points to the permission helpers: with() wraps a context into a
 * PermissionSourceWrapper for building requests. hasDeniedPermission asks the context-based source
 * about each permission and returns true at the first refusal. checkAllGranted uses the stricter
 * DefaultPermissionChecker.
 */
package com.briroro.recorder;

import android.content.Context;

public class PermissionEntry {
    private static final PermissionChecker2 checker = new DefaultPermissionChecker();

    public static PermissionSourceWrapper with(Context context) {
        return new PermissionSourceWrapper(new ContextPermissionSource(context));
    }

    public static boolean hasDeniedPermission(Context context, String... permissions) {
        return hasDeniedPermissionBy(new ContextPermissionSource(context), permissions);
    }

    private static boolean hasDeniedPermissionBy(PermissionSource source, String[] permissions) {
        // With no permissions given, the loop does not run and the result is false.
        for (String permission : permissions) {
            if (!source.isGranted(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkAllGranted(Context context, String... permissions) {
        return checker.hasPermissions(context, permissions);
    }
}
