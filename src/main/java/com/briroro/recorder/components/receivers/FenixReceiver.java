/*
 * Handles system and app broadcasts for the recorder and routes each one to a matching helper:
 * screen unlock, connectivity change, package install, media mount and eject, notification clicks
 * and dismissals, a half-day trigger, and prefixed notification actions. Notification click and
 * clear actions first pass the same intent through dispatchToTarget, which rewrites its component
 * and action and then starts, binds or broadcasts to the named class. Unless an early return is
 * hit, every broadcast, including an unrecognised one, ends by scheduling the daily report.
 */
package com.briroro.recorder.components.receivers;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.briroro.recorder.BroadcastHelper;
import com.briroro.recorder.DailyStatsReporter;
import com.briroro.recorder.EventTracker;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.FileUtils;
import com.briroro.recorder.GlobalNotifier;
import com.briroro.recorder.InstallReporter;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NotificationCanceller;
import com.briroro.recorder.NotificationGuide;
import com.briroro.recorder.ScreenshotNotifier;

public class FenixReceiver extends BroadcastReceiver {
    private static final String TAG = "FenixReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_USER_PRESENT.equals(action)) {
            Logger.log(TAG, "isShown :" + GlobalNotifier.isShowing());
            // The notification is refreshed only if it is already showing, so unlocking never
            // creates one.
            if (GlobalNotifier.isShowing()) {
                GlobalNotifier.getInstance(context.getApplicationContext()).refreshNotification();
            }
            EventTracker.getInstance(context).reportAlive();

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            Logger.log(TAG, "Network state changed");
            EventTracker.getInstance(context).reportAlive();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.log(TAG, "Device boot completed, start to reconnect push service");

        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // A package-added broadcast without a data URI returns here, which also skips the
            // trailing daily-report scheduling.
            if (intent.getData() == null) {
                return;
            }
            // For a data URI such as "package:com.example.app", the scheme-specific part is
            // "com.example.app".
            String packageName = intent.getData().getSchemeSpecificPart();
            Logger.log(TAG, "Received broadcast : Intent.ACTION_PACKAGE_ADDED:" + packageName);
            InstallReporter.reportActivation(context, packageName);

        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            Logger.log(TAG, "Received broadcast : Intent.ACTION_MEDIA_MOUNTED");
            // Mount and eject both send the same internal action, so listeners get one signal for
            // either change; only a mount also calls FileUtils.onMediaMounted.
            BroadcastHelper.getInstance(context).sendBroadcast(
                    new Intent("com.briroro.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));
            FileUtils.onMediaMounted(context);

        } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            Logger.log(TAG, "Received broadcast : Intent.ACTION_MEDIA_EJECT");
            BroadcastHelper.getInstance(context).sendBroadcast(
                    new Intent("com.briroro.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));

        } else if ("com.briroro.recorder.NOTIFICATION_CLICK".equals(action)) {
            Logger.log(TAG, "Received notification click action");
            // Dispatch runs before the delete extras are read. dispatchToTarget changes only the
            // intent's component, action and possibly flags, so the extras read below still hold
            // their values.
            dispatchToTarget(context, intent);
            boolean deleteByTag = intent.getBooleanExtra("delete_by_type", false);
            boolean deleteByIdTag = intent.getBooleanExtra("delete_by_id_tag", false);
            Logger.log(TAG, "delete by id&tag:" + deleteByIdTag + "delete by tag:" + deleteByTag);
            String tag = intent.getStringExtra("notification_tag");
            // delete_by_type wins over delete_by_id_tag. When both are true, only the tag-based
            // cancel runs, and the return skips the daily-report scheduling at the end.
            if (deleteByTag) {
                Logger.log(TAG, "notification tag:" + tag);
                NotificationCanceller.cancelByTag(context, tag);
                return;
            } else if (deleteByIdTag) {
                // A missing notification_id falls back to -1, which is passed to the canceller
                // unchanged.
                int id = intent.getIntExtra("notification_id", -1);
                Logger.log(TAG, "notification id:" + id + ", tag:" + tag);
                NotificationCanceller.cancel(context, tag, id);
            }
        } else if ("com.briroro.recorder.NOTIFICATION_CLEAR_MANUALLY".equals(action)) {
            Logger.log(TAG, "Received notification clear action");
            dispatchToTarget(context, intent);
            String tag = intent.getStringExtra("notification_tag");
            // A manual clear always cancels by both tag and id and ignores the delete flags used
            // by the click branch.
            int id = intent.getIntExtra("notification_id", -1);
            Logger.log(TAG, "cancel notificaiton, id=" + id + ",tag=" + tag);
            NotificationCanceller.cancel(context, tag, id);

        } else if ("action_half_day_task_trigger".equals(action)) {
            Logger.log(TAG, "Received action for report pasta alive event");
            DailyStatsReporter.scheduleDailyReport();

        } else if (!TextUtils.isEmpty(action) && action.contains("com.briroro.recorder.notification")) {
            Logger.log(TAG, "Received action for ACTION_RECORDER_NOTI_PREFIX");
            Bundle bundle = intent.getBundleExtra(action);
            GlobalNotifier.getInstance(context).forwardEvent(context, action, bundle);

        } else if (TextUtils.equals(action, "com.briroro.recorder.action.SCENE_GUIDE_CLICK")) {
            // The launch uses the application context, not the receiver's context.
            NotificationGuide.launchApp(FenixRecorderApplication.getAppContext(), true);

        } else if (!TextUtils.isEmpty(action) && action.contains("com.briroro.screenshot.notification")) {
            Bundle bundle = intent.getBundleExtra(action);
            ScreenshotNotifier.handleAction(context, action, bundle);

        } else if (!TextUtils.isEmpty(action)
                && action.contains("com.fenix.videoeditor.screenrecorder.live.notification")) {
            Bundle bundle = intent.getBundleExtra(action);
            GlobalNotifier.getInstance(context).forwardEvent(context, action, bundle);

        }
        // For the half-day trigger, this is the second scheduling call in one broadcast.
        DailyStatsReporter.scheduleDailyReport();
    }

    /**
     * Redirects the intent to the component named by its "target_class" extra,
     * starting, binding or broadcasting depending on the component type.
     */
    private void dispatchToTarget(Context context, Intent intent) {
        // If the intent has no "target_class" extra, the cast yields null and nothing is
        // dispatched.
        Class<?> targetClass = (Class<?>) intent.getSerializableExtra("target_class");
        Logger.log(TAG, "targetClass:" + targetClass);
        if (targetClass != null) {
            // The caller's intent is changed in place, so it now addresses the target component.
            intent.setClass(context, targetClass);
            String targetAction = intent.getStringExtra("target_action");
            // A missing target_action sets the action to null, which clears the original broadcast
            // action.
            intent.setAction(targetAction);
            if (Activity.class.isAssignableFrom(targetClass)) {
                int activityFlags = intent.getIntExtra("activity_flag", -1);
                Logger.log(TAG, "activity flags:" + activityFlags);
                // -1 is the "no flags given" sentinel. Any other value replaces all existing flags
                // rather than adding to them.
                if (activityFlags != -1) {
                    intent.setFlags(activityFlags);
                }
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.log(TAG, "Target activity not found: " + targetClass + ", " + e);
                }
            } else if (Service.class.isAssignableFrom(targetClass)) {
                context.startService(intent);
            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                context.sendBroadcast(intent);
            } else {
                Logger.log(TAG, "Intent is wrong");
            }
        }
    }
}
