/*
 * Strategy that answers whether every listed permission is granted for a context.
 */
package com.briroro.recorder;

import android.content.Context;

public interface PermissionChecker2 {
    boolean hasPermissions(Context context, String... permissions);
}
