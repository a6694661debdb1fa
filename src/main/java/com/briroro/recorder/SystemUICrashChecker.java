/*
 * Arms a one-time check when recording starts and may open SystemUIAlertDialogActivity on a quick
 * resume. markStartTime, on M and later, records the time and arms the check. The next
 * checkCrashOnResume with no active projection consumes it; within 800 ms it calls showCrashAlert.
 * showCrashAlert starts the dialog after 400 ms when FloatPermissionManager reports at least one
 * alert.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.briroro.recorder.components.activities.SystemUIAlertDialogActivity;

public class SystemUICrashChecker {
    private static boolean alertShown;
    private static boolean pendingCheck;
    private static long startTime;

    public static void checkCrashOnResume(Activity activity) {
        // While a projection exists, the check stays armed for a later resume.
        if (pendingCheck && !ScreenRecordPermissionManager.isProjecting()) {
            long elapsed = System.currentTimeMillis() - startTime;
            // For example, a resume 500 ms after markStartTime shows the alert, while at 1000 ms
            // the check is only cleared.
            if (elapsed < 3000 && elapsed < 800) {
                showCrashAlert(activity, true, false);
                alertShown = true;
            }
            pendingCheck = false;
        }
    }

    public static void resetAlertShown() {
        if (alertShown) {
            alertShown = false;
        }
    }

    public static boolean hasOverlayPermission(Context context) {
        return FloatPermissionManager.getInstance().hasOverlayPermission(context);
    }

    public static void showCrashAlert(final Activity activity, boolean show, boolean reserved) {
        boolean hasAlerts;
        try {
            // A failure reading the alert count counts as no alerts, so nothing is shown.
            hasAlerts = FloatPermissionManager.getInstance().getAlertCount(activity) > 0;
        } catch (Exception e) {
            hasAlerts = false;
        }
        if (hasAlerts && show) {
            ThreadUtils.runOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, SystemUIAlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }, 400);
        }
    }

    public static void markStartTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.info("SystemUICrashWhenStartRecordingChecker", "save start time");
            startTime = System.currentTimeMillis();
            pendingCheck = true;
        }
    }
}
