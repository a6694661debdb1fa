/*
 * Keeps the recording notification in step with the recorder and turns its button broadcasts into
 * recorder calls. buildNotification binds to the RecordManager singleton, registers recordCallback
 * and a theme listener, and asks RecordNotificationHelper for a notification matching the current
 * state. After that, each record event calls the provider's RefreshListener so the notification is
 * rebuilt. handleEvent dispatches incoming actions to start, pause, resume or stop recording, quit
 * the app, or open the home screen, toolbox or live flow. setRefreshListener must be called before
 * any record event or THEME_UPDATE arrives, and release undoes the bindings.
 */
package com.briroro.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.WindowPermissionFunctionGuideActivity;
import com.briroro.recorder.components.receivers.FenixReceiver;

public class RecordNotificationController extends NotificationProvider
        implements ThemeListener {

    private static final String TAG = "RecNotification";

    /**
     * The context passed at construction. It is used for the manager lookup, broadcasts and
     * launching screens; handleEvent's own context parameter shadows it.
     */
    private Context context;
    /**
     * Null until the first buildNotification and again after release. While it is null,
     * handleEvent returns early after the restart check.
     */
    private RecordManager recordManager;
    private RefreshListener refreshListener;
    /**
     * Each callback only logs and requests a refresh, so the notification is rebuilt from
     * RecordManager's current state on every start, stop, pause, resume and cancel. onRecordStop's
     * reason, path, duration and exception are not used.
     */
    private RecordCallback recordCallback = new RecordCallback() {

        @Override
        public void onRecordStart() {
            Logger.log(TAG, "onRecordStart");
            refreshNotification();
        }

        @Override
        public void onRecordStop(int stopReason, String path, long duration, Exception e) {
            Logger.log(TAG, "onRecordStop");
            refreshNotification();
        }

        @Override
        public void onRecordPause() {
            Logger.log(TAG, "onRecordPause");
            refreshNotification();
        }

        @Override
        public void onRecordResume() {
            Logger.log(TAG, "onRecordResume");
            refreshNotification();
        }

        @Override
        public void onRecordCancel() {
            Logger.log(TAG, "onRecordCancel");
            refreshNotification();
        }
    };

    public RecordNotificationController(Context appContext) {
        this.context = appContext;
    }

    @Override
    public Notification buildNotification() {
        // Keeps the previously bound manager so that a change of singleton instance can be
        // detected.
        RecordManager cachedManager = recordManager;
        recordManager = RecordManager.getInstance(context);
        // This runs on every build, not only when binding for the first time.
        ThemeManager.getInstance().addListener(this);
        // Rebinds only on the first build or when getInstance returns a different instance.
        // Example: on the first call cachedManager is null, so the save name is set and
        // recordCallback is added; later calls with the same instance skip this block and keep a
        // single registration.
        boolean needUnbind = cachedManager != null && recordManager != cachedManager;
        if (cachedManager == null || needUnbind) {
            recordManager.setSaveName("noti_record");
            // Takes the callback off the old instance so its events no longer trigger refreshes.
            if (cachedManager != null) {
                cachedManager.removeListener(recordCallback);
            }
            recordManager.addListener(recordCallback);
        }

        int state = recordManager.getState();
        // The helper returns null for any state it has no views for.
        return RecordNotificationHelper.createRecordNotification(context, state, recordManager.supportsPauseResume());
    }

    @Override
    public NotificationChannel createChannel() {
        return RecordNotificationHelper.createRecordChannel();
    }

    @Override
    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Relies on setRefreshListener having supplied a listener, since no null check is made here.
     */
    private void refreshNotification() {
        refreshListener.onRefresh();
    }

    /**
     * While NotificationGuide.allModulesEnabled() is true, every action is turned into an app restart.
     * The second argument is false only for CLOSE_NOTIFICATION.
     */
    @Override
    public void handleEvent(Context context, String action, Bundle extras) {
        if (NotificationGuide.allModulesEnabled()) {
            Logger.log(TAG, "start record exceptionally!");
            boolean notiTriggered = !"com.briroro.recorder.notification.CLOSE_NOTIFICATION".equals(action);
            ActivityFinisher.collapseStatusBar(FenixRecorderApplication.getAppContext());
            NotificationGuide.restartApp(FenixRecorderApplication.getAppContext(), notiTriggered, "notification");
            return;
        }
        // Every branch below works on this local copy of the manager.
        RecordManager cachedManager = recordManager;
        // Before buildNotification or after release there is no manager, so the action is dropped
        // and the analytics report below is skipped too.
        if (cachedManager == null) {
            return;
        }
        if ("com.briroro.recorder.notification.START_RECORD".equals(action)) {
            startRecord(cachedManager);
        } else if ("com.briroro.recorder.notification.PAUSE_RECORD".equals(action)) {
            pauseRecord(cachedManager);
        } else if ("com.briroro.recorder.notification.RESUME_RECORD".equals(action)) {
            resumeRecord(cachedManager);
        } else if ("com.briroro.recorder.notification.STOP_RECORD".equals(action)) {
            stopRecord(cachedManager);
        } else if ("com.briroro.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
            closeNotification();
        } else if ("com.briroro.recorder.notification.ENTER_HOME".equals(action)) {
            enterHome();
        } else if ("com.briroro.recorder.notification.OPEN_TOOLBOX".equals(action)) {
            // openToolbox and openLive receive the context parameter, while the other handlers use
            // the field.
            openToolbox(context);
        } else if ("com.briroro.recorder.notification.LIVE".equals(action)) {
            openLive(context);
        } else if ("com.briroro.recorder.notification.THEME_UPDATE".equals(action)) {
            refreshNotification();
        }

        // Every action except closing is counted as an app open.
        if (!"com.briroro.recorder.notification.CLOSE_NOTIFICATION".equals(action)) {
            AnalyticsReporter.reportAppOpen();
        }
    }

    private void startRecord(RecordManager recordManager) {
        Logger.log(TAG, "click RECORD to start record");
        // Recording is refused with a toast while live, and ignored silently while a live session
        // is pending.
        if (RecordingState2.isLiving) {
            ToastUtils.showLongToast(R.string.fenix_can_not_record_while_live);
            return;
        }
        if (RecordingState2.isLivePending) {
            return;
        }
        // When the float window check allows it, the floating window is launched before recording
        // starts.
        if (NotificationGuide.isFloatWindowAllowed()) {
            NotificationGuide.launchFloatWindow(context, false);
        }
        recordManager.startRecord();
        ActivityFinisher.collapseStatusBar(FenixRecorderApplication.getAppContext());
        EventTracker.reportStartRecord("noti_record_btn");
    }

    private void pauseRecord(RecordManager recordManager) {
        Logger.log(TAG, "click PAUSE to pause record");
        // Unlike startRecord, pause, resume and stop have no live-state guard here.
        recordManager.pauseRecord();
        ActivityFinisher.collapseStatusBar(FenixRecorderApplication.getAppContext());
    }

    private void resumeRecord(RecordManager recordManager) {
        Logger.log(TAG, "click RESUME to resume record");
        recordManager.resumeRecord();
        ActivityFinisher.collapseStatusBar(FenixRecorderApplication.getAppContext());
    }

    private void stopRecord(RecordManager recordManager) {
        Logger.log(TAG, "click STOP to stop record");
        recordManager.stopRecord();
        ActivityFinisher.collapseStatusBar(FenixRecorderApplication.getAppContext());
        // Only start and stop are reported to EventTracker, and both are tagged as coming from the
        // notification button.
        EventTracker.reportStopRecord("noti_record_btn");
    }

    private void closeNotification() {
        // Quitting is refused with a toast while a GIF recording or a live session is running, and
        // ignored silently while live is pending. quitApp runs only when none of these hold.
        if (GifFloatWindowManager.isRecording()) {
            ToastUtils.showLongToast(R.string.fenix_recording_gif_exit);
            ActivityFinisher.collapseStatusBar(context);
            return;
        }
        if (RecordingState2.isLiving) {
            ToastUtils.showLongToast(R.string.fenix_cannot_exit_live_prompt);
            ActivityFinisher.collapseStatusBar(context);
            return;
        }
        if (RecordingState2.isLivePending) {
            return;
        }
        NotificationGuide.quitApp(FenixRecorderApplication.getAppContext());
    }

    private void enterHome() {
        // The refresh is requested before the home screen opens with "localVideos" as its
        // argument.
        refreshNotification();
        HomeActivity.start(context, "localVideos");
        ActivityFinisher.collapseStatusBar(context);
    }

    private void openToolbox(Context context) {
        // The shade is collapsed first. Without the float permission, the guide screen opens
        // instead of the toolbox.
        ActivityFinisher.collapseStatusBar(context);
        if (!FloatPermissionManager.getInstance().hasPermission(this.context)) {
            WindowPermissionFunctionGuideActivity.launch(context);
            return;
        }
        FloatingToolbox.show(this.context);
    }

    private void openLive(Context context) {
        // The click is reported, tagged with "record_notification", before the live flow launches.
        LiveAnalytics.reportLiveButtonClick("record_notification");
        ActivityFinisher.collapseStatusBar(context);
        LiveLauncher.launch(this.context, "noti");
    }

    @Override
    public void release() {
        Logger.log(TAG, "dismiss the notification");
        // Clearing recordManager makes handleEvent drop later actions and makes the next
        // buildNotification bind and register again.
        if (recordManager != null) {
            Logger.log(TAG, "unbind service, cancel record.");
            recordManager.removeListener(recordCallback);
            recordManager = null;
        }
        ThemeManager.getInstance().removeListener(this);
    }

    @Override
    public void onThemeChanged() {
        // Instead of refreshing directly, this sends THEME_UPDATE to FenixReceiver within this
        // package, and handleEvent answers that action with refreshNotification.
        Intent intent = new Intent(context, FenixReceiver.class);
        intent.setAction("com.briroro.recorder.notification.THEME_UPDATE");
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

}
