package com.briroro.recorder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/** A permission source over any context: asks the package manager for this process. */
public class ContextPermissionSource implements PermissionSource {
    private final Context context;

    public ContextPermissionSource(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public boolean isGranted(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
