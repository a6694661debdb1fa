/*
 * Shows the recorder's "ready" heads-up window with five buttons: start, home, tools, live and
 * exit. Each listener captures the activity. Id 205 is both the window id (through the small icon)
 * and the id passed to every registry dismiss call, so each button closes this same window. Start
 * records first and then dismisses; the other four dismiss first and then act. Starting and
 * exiting check the live, recording and GIF-recording state and refuse conflicting actions with a
 * toast.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.WindowPermissionFunctionGuideActivity;

public class RecordNotificationFactory {
    public static void showRecordNotification(final Activity activity) {
        ActionNotification.Action startAction = new ActionNotification.Action();
        startAction.iconRes = R.drawable.fenix_rec_noti_start_selector;
        startAction.listener = new View.OnClickListener() {
            public void onClick(View view) {
                RecordNotificationFactory.onStartClick(activity, view);
            }
        };
        ActionNotification.Action homeAction = new ActionNotification.Action();
        homeAction.iconRes = R.drawable.fenix_rec_noti_home_selector;
        homeAction.listener = new View.OnClickListener() {
            public void onClick(View view) {
                RecordNotificationFactory.onHomeClick(activity, view);
            }
        };
        ActionNotification.Action toolsAction = new ActionNotification.Action();
        toolsAction.iconRes = R.drawable.fenix_float_tools_selector;
        toolsAction.listener = new View.OnClickListener() {
            public void onClick(View view) {
                RecordNotificationFactory.onToolsClick(activity, view);
            }
        };
        ActionNotification.Action liveAction = new ActionNotification.Action();
        liveAction.iconRes = R.drawable.fenix_float_live_selector;
        liveAction.listener = new View.OnClickListener() {
            public void onClick(View view) {
                RecordNotificationFactory.onLiveClick(activity, view);
            }
        };
        ActionNotification.Action exitAction = new ActionNotification.Action();
        exitAction.iconRes = R.drawable.fenix_rec_noti_exit_selector;
        exitAction.listener = new View.OnClickListener() {
            public void onClick(View view) {
                RecordNotificationFactory.onExitClick(activity, view);
            }
        };
        // Array order is the button order in the window's action row.
        ActionNotification.Action[] actions = new ActionNotification.Action[]{startAction, homeAction, toolsAction, liveAction, exitAction};
        // The content tap and the small button reuse the start listener. Ongoing makes the window
        // a non-focusable application window, and gravity 48 is Gravity.TOP.
        Bitmap largeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher_noti);
        (new ActionNotification.Builder()).setSmallIcon(205).setLargeIcon(largeIcon).setTitle(R.string.fenix_recorder_noti_ready).setContent(R.string.fenix_recorder_noti_ready_sub).setContentClickListener(startAction.listener).setSmallButtonText(R.string.fenix_recorder_noti_start).setCornerMarkVisible(true).setPlayButtonVisible(false).setOngoing(true).setActions(actions).build(activity).showWithGravity(48);
    }

    private static void onStartClick(Activity activity, View view) {
        // Recording starts before the window is dismissed; the other handlers dismiss first.
        startRecording(activity);
        NotificationRegistry.getInstance().dismiss(205);
    }

    private static void onHomeClick(Activity activity, View view) {
        NotificationRegistry.getInstance().dismiss(205);
        openLocalVideos(activity);
    }

    private static void onToolsClick(Activity activity, View view) {
        NotificationRegistry.getInstance().dismiss(205);
        openFloatingTools(activity);
    }

    private static void onLiveClick(Activity activity, View view) {
        NotificationRegistry.getInstance().dismiss(205);
        openHeadUpSetting(activity);
    }

    private static void onExitClick(Activity activity, View view) {
        NotificationRegistry.getInstance().dismiss(205);
        exitRecording(activity);
    }

    private static void startRecording(Context context) {
        Logger.log("DuHeadsUpFloatingWindowFactory", "click RECORD to start record");
        // A live stream blocks recording with a toast. When already recording, nothing happens and
        // no toast is shown.
        if (RecordingState2.isLiving) {
            ToastUtils.showLongToast(R.string.fenix_can_not_record_while_live);
        } else if (!RecordingState2.isRecording) {
            RecordManager.getInstance(context).startRecord();
            DeviceInfo.collapseStatusBar(FenixRecorderApplication.getAppContext());
        }
    }

    private static void openLocalVideos(Context context) {
        HomeActivity.start(context, "localVideos");
        DeviceInfo.collapseStatusBar(context);
    }

    private static void openFloatingTools(Context context) {
        DeviceInfo.collapseStatusBar(context);
        // Without the floating-window permission, the permission guide opens instead of the
        // toolbox.
        if (!FloatPermissionManager.getInstance().hasPermission(context)) {
            WindowPermissionFunctionGuideActivity.launch(context);
        } else {
            FloatingToolbox.show(context);
        }

    }

    private static void openHeadUpSetting(Context context) {
        DeviceInfo.collapseStatusBar(context);
        LiveLauncher.launch(context, "head_up");
    }

    private static void exitRecording(Context context) {
        // Exit is refused with a toast during GIF recording or a live stream. During screen
        // recording nothing happens; only when all are idle does the app quit.
        if (GifFloatWindowManager.isRecording()) {
            ToastUtils.showLongToast(R.string.fenix_recording_gif_exit);
            DeviceInfo.collapseStatusBar(context);
        } else if (RecordingState2.isLiving) {
            ToastUtils.showLongToast(R.string.fenix_cannot_exit_live_prompt);
            DeviceInfo.collapseStatusBar(context);
        } else if (!RecordingState2.isRecording) {
            NotificationGuide.quitApp(FenixRecorderApplication.getAppContext());
        }

    }
}
