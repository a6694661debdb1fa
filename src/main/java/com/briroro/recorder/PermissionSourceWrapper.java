/*
 * Holds a permission source and hands it to a new RuntimeOptions on each request() call. A static
 * initializer picks the ops strategy by Android 8.0 and the runtime strategy by Android 6.0.
 */
package com.briroro.recorder;

import android.os.Build;

public class PermissionSourceWrapper {
    /**
     * Chosen once at class load and shared by all instances.
     */
    private static OpsStrategy opsStrategy;
    private static RuntimeStrategy runtimeStrategy;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            opsStrategy = new ModernOpsStrategy();
        } else {
            opsStrategy = new LegacyOpsStrategy();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            runtimeStrategy = new ModernRuntimeStrategy();
        } else {
            runtimeStrategy = new LegacyRuntimeStrategy();
        }
    }

    private PermissionSource source;

    /**
     * Package-private; PermissionEntry.with creates instances.
     */
    PermissionSourceWrapper(PermissionSource source) {
        this.source = source;
    }

    public RuntimeOptions request() {
        return new RuntimeOptions(source);
    }

    public interface OpsStrategy {
    }

    public interface RuntimeStrategy {
    }
}
