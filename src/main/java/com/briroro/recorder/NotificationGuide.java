/*
 * Starts and stops the app's background modules: float window, notification and foreground job.
 * Three static flags record which modules may still be launched. Each launch method clears its
 * flag, so repeated launchApp calls start each module once until quitApp or allowFloatWindow sets
 * the flags back. quitApp tears down recording, notifications, services and caches, saves the quit
 * state and broadcasts a quit action. restartApp relaunches and may prompt the user.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.briroro.recorder.components.activities.RequestNotiAccessPermissionActivity;
import com.briroro.recorder.components.services.DaemonService;
import com.briroro.recorder.components.services.FenixJobService;
import com.briroro.recorder.components.services.FenixNotificationListenerService;
import com.tencent.bugly.crashreport.R;

public class NotificationGuide {
    /**
     * All flags start true, so the first launchApp starts every module.
     */
    private static boolean floatWindowAllowed = true;
    private static boolean notificationAllowed = true;
    private static boolean jobAllowed = true;

    /**
     * True only while none of the three modules has been launched since the last reset.
     */
    public static boolean allModulesEnabled() {
        return floatWindowAllowed & notificationAllowed & jobAllowed;
    }

    public static boolean isFloatWindowAllowed() {
        return floatWindowAllowed;
    }

    public static boolean isNotificationAllowed() {
        return notificationAllowed;
    }

    public static boolean isJobAllowed() {
        return jobAllowed;
    }

    public static void launchFloatWindow(Context context, boolean isClickedFromAppOrFeedback) {
        Logger.log("FenixRecorderModules", "launchAppFloatWindow");

        floatWindowAllowed = false;

        Bundle extras = new Bundle();
        // The open_menu extra is added only when no float view is attached yet.
        if (!FloatingWindowManager.getInstance(context).isFloatAttached()) {
            extras.putBoolean("open_menu", isClickedFromAppOrFeedback);
        }
        // 126 is the id of the float window module
        FloatWindowController.show(context,
                126, extras);
    }

    public static void launchNotification(Context context) {
        Logger.log("FenixRecorderModules", "launchAppNotification");
        notificationAllowed = false;

        GlobalNotifier.getInstance(context).refreshNotification();
        // On O and later the foreground job and daemon start with the notification, and below O
        // launchJob starts them, so launchApp starts them once on either side of O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FenixJobService.startForegroundJob(context);
            DaemonService.bindDaemonService(context);
        }
    }

    public static void launchJob(Context context) {
        jobAllowed = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            FenixJobService.startForegroundJob(context);
            DaemonService.bindDaemonService(context);
        }

        // This runs at every API level, unlike the service start above.
        ServiceState.onAppLaunched();
    }

    public static void launchApp(Context context, boolean isClickedFromAppOrFeedback) {
        Logger.log("FenixRecorderModules", "launchApp");

        if (isFloatWindowAllowed()) {
            launchFloatWindow(context, isClickedFromAppOrFeedback);
        }

        if (isNotificationAllowed()) {
            launchNotification(context);
        }

        if (isJobAllowed()) {
            launchJob(context);
        }

        // The quit state is cleared after the modules start; quitApp sets it true first thing.
        AppSettings.getInstance(context).setQuitState(false);
    }

    public static void allowFloatWindow() {
        FloatWindowController.dismiss(126);
        floatWindowAllowed = true;
    }

    public static void quitApp(Context context) {
        AppSettings.getInstance(context).setQuitState(true);

        allowFloatWindow();

        FenixJobService.stopForegroundJob(context);

        RecordManager.getInstance(context).discardRecord();
        FloatingToolbox.hide();
        GlobalNotifier.getInstance(context).destroy();

        DaemonService.stopDaemonService(context);
        broadcastQuit(context);
        RepairManager.release();

        AppSettings.getInstance(context).setSessionActive(false);
        AppSettings.getInstance(context).setSessionState(-1);

        PathListCache.clear();

        Glide.get(context).clearMemory();

        AudioRecordStarter.stopRecording();

        AccountLoginRepository.clearInstance();

        ServiceState.onAppQuit();

        // The float window flag was already reset by allowFloatWindow, so after a quit the next
        // launchApp starts all three modules again.
        notificationAllowed = true;
        jobAllowed = true;
    }

    public static void restartApp(Context context, boolean needPrompt, String entryKey) {
        // Passing false keeps the float menu from opening on restart.
        launchApp(context, false);

        if (needPrompt) {
            String appName = context.getString(R.string.app_name);
            ToastUtils.showLongToast(context,
                    context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_restart_process_prompt,
                    appName, appName));
        }

        // Calling equals on the constant tolerates a null entryKey; the access prompt appears only
        // for notification entries while the listener is off.
        if ("notification".equals(entryKey)
                && !FenixNotificationListenerService.ListenerUtils.isListenerEnabled(context)) {
            RequestNotiAccessPermissionActivity.start(context,
                    context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_open_notification_access_prompt),
                    false, null);
        }
    }

    public static void broadcastQuit(Context context) {
        Intent intent = new Intent("com.briroro.recorder.action.QUIT_APP");
        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    }
}
