/*
 * Reports the outcome of a floating-window permission request to a callback held in static fields,
 * then closes. startPermissionRequest() stores the callback and source and starts this page.
 * onCreate then asks FloatPermissionManager for the permission type and does one of three things:
 * reports an error, reports start and end, or reports start and waits for onActivityResult() to
 * report a grant or denial. finish() clears the static callback, so nothing reaches it after the
 * page closes. hasWindowPermission() picks the check that fits the window type code.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.Logger;
import com.briroro.recorder.FloatPermissionManager;
import com.briroro.recorder.FloatingWindowLogger;
import com.briroro.recorder.DeviceInfo;

public class WindowPermissionActivity extends BaseTrackedActivity {

    /**
     * Static so it survives from startPermissionRequest() into the new instance. A second request
     * made before the first finishes replaces it.
     */
    private static PermissionCallback callback;

    private static String source;

    /**
     * The callback and source are stored before startActivity so onCreate finds them. A
     * non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    public static void startPermissionRequest(Context context, PermissionCallback c, String sourceName) {
        callback = c;
        source = sourceName;
        Intent intent = new Intent(context, WindowPermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no pending callback there is nothing to report, so the page closes at once.
        if (callback != null) {
            int type = FloatPermissionManager.getInstance().getPermissionType(this);
            Logger.log("Wdormissity", "FloatWindowPermissionPage type:" + type);

            // Type 0 reports only onRequestError, without onRequestStart. Type 1 reports
            // onRequestStart and then onRequestEnd. Any other type reports onRequestStart and
            // leaves the page open for onActivityResult.
            if (type == 0) {
                FloatingWindowLogger.logFloatingOpenFail(Build.MODEL);
                if (callback != null) {
                    callback.onRequestError();
                    Logger.log("Wdormissity", "FloatWindowPermissionPage onRequestError()");
                }
                finish();
            } else {

                FloatingWindowLogger.logFloatingOpenSuccess(source);
                if (callback != null) {
                    callback.onRequestStart();
                }

                if (type == 1) {
                    if (callback != null) {
                        callback.onRequestEnd();
                        Logger.log("Wdormissity", "FloatWindowPermissionPage onRequestEnd()");
                    }
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("Wdormissity", "onActivityResult");

        if (callback != null) {
            // Grant or denial is decided by checking the permission again now, not from resultCode
            // or data.
            boolean isGranted = hasWindowPermission(this);
            Logger.log("Wdormissity", "hasWindowPermission:"+isGranted);
            if (isGranted) {
                callback.onRequestGrant();
                Logger.log("Wdormissity", "FloatWindowPermissionPage onRequestGrant()");
            } else {
                callback.onRequestDenied();
                Logger.log("Wdormissity", "FloatWindowPermissionPage onRequestDenied()");
            }
        }
        finish();
    }

    @Override
    public boolean needsSetupCheck() {
        return false;
    }

    @Override
    public void finish() {
        // Cleared before super.finish() so any later branch finds null and reports nothing.
        callback = null;
        super.finish();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * For each request, onRequestStart comes first, followed by exactly one of onRequestEnd,
     * onRequestGrant or onRequestDenied. onRequestError is sent alone.
     */
    public interface PermissionCallback {
        void onRequestStart();

        void onRequestGrant();

        void onRequestDenied();

        void onRequestEnd();

        void onRequestError();
    }

    /**
     * Overlay and system-alert codes use canDrawOverlays, and the toast code uses
     * canShowToastWindow. Any other code counts as granted, while a reflection failure in either
     * check counts as not granted.
     */
    public static boolean hasWindowPermission(Context context) {
        int code = FloatPermissionManager.getInstance().getPermissionCode(context);
        if (code == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                || code == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
            return checkFloatPermissionCompat(context);
        } else if (code == WindowManager.LayoutParams.TYPE_TOAST) {
            return checkFloatPermissionAlt(context);
        }
        return true;
    }

    private static boolean checkFloatPermissionCompat(Context context) {
        try {
            return DeviceInfo.canDrawOverlays(context);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static boolean checkFloatPermissionAlt(Context context) {
        try {
            return DeviceInfo.canShowToastWindow(context);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

}
