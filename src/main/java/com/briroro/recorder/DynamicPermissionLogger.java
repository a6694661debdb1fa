/*
 * Builds analytics bundles for the outcome of a dynamic permission request and logs them through
 * AnalyticsReporter, under "success" or "fail".
 */
package com.briroro.recorder;

import android.os.Bundle;

public class DynamicPermissionLogger {
    public static void logSuccess(String dynamicPermission, String configfile, String mode) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_dynamic_permission_success");
        bundle.putString("message", dynamicPermission);
        bundle.putString("source", configfile);
        bundle.putString("MODE", mode);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Unlike logSuccess, no MODE entry is included.
     */
    public static void logFailure(String dynamicPermission, String configfile) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_dynamic_permission_fail");
        bundle.putString("message", dynamicPermission);
        bundle.putString("source", configfile);
        AnalyticsReporter.logEvent("fail", bundle);
    }
}
