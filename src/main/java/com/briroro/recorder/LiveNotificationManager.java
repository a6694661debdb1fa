/*
 * Supplies the system notification for a live stream and handles its button actions. From
 * construction until release() it observes stream state through StreamStateHolder. It maps LIVING,
 * PAUSED and stopped or null to liveState 1, 2 and 3, then asks the RefreshListener to rebuild.
 * buildNotification combines that state with a per-platform comment flag. Action broadcasts reach
 * handleEvent, which collapses the status bar and dispatches on the action string: pause, resume,
 * stop after confirmation, toggle comments or open tools. A theme change is sent out as a
 * theme_update broadcast, which comes back through handleEvent as a refresh. setRefreshListener
 * must be called before any state change or theme update arrives, because listener is called
 * without a null check.
 */
package com.briroro.recorder;

import android.arch.lifecycle.Observer;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.receivers.FenixReceiver;

public class LiveNotificationManager extends NotificationProvider implements ThemeListener {
    private Context context;
    private RefreshListener listener;
    /**
     * Starts at 1, the same value LIVING sets, so a notification built before any state event is
     * treated as live.
     */
    private int liveState = 1;
    /**
     * Set after the stop dialog is shown and cleared only by its dismiss listener, so at most one
     * stop dialog is open at a time.
     */
    private boolean stopDialogShowing = false;
    /**
     * Kept in a field so that release() can remove the same observer instance.
     */
    private Observer<LiveStreamManager.LiveState> stateListener = state -> this.onLiveStateChanged(state);

    public LiveNotificationManager(Context context) {
        this.context = context;
        StreamStateHolder.addStateListener(this.stateListener);
    }

    @Override
    public Notification buildNotification() {
        // Registers for theme changes each time a notification is built; release() removes the
        // registration.
        ThemeManager.getInstance().addListener(this);
        boolean isYoutube = PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE);
        // enabled is the comment flag passed to the helper. YouTube reads the live schedule notify
        // setting and Twitch reads the screen notify setting. Every other platform, RTMP included,
        // leaves it false.
        boolean enabled = false;
        if (isYoutube) {
            enabled = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveScheduleNotify();
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
            enabled = TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).isScreenNotifyEnabled();
        } else {
            PlatformManager.isPlatform(PlatformManager.PlatformType.RTMP);
        }

        return LiveNotificationHelper.createLiveNotification(this.context, this.liveState, enabled);
    }

    @Override
    public NotificationChannel createChannel() {
        return LiveNotificationHelper.createLiveChannel();
    }

    @Override
    public void handleEvent(Context eventContext, String action, Bundle extras) {
        // The status bar collapses for every action, including theme updates and unknown actions,
        // before dispatch.
        DeviceInfo.collapseStatusBar(this.context);
        if (TextUtils.equals(action, "com.fenix.videoeditor.screenrecorder.live.notification.pause")) {
            this.pauseLive();
        } else if (TextUtils.equals(action, "com.fenix.videoeditor.screenrecorder.live.notification.resume")) {
            this.resumeLive();
        } else if (TextUtils.equals(action, "com.fenix.videoeditor.screenrecorder.live.notification.stop")) {
            this.stopLive();
        } else if (TextUtils.equals(action, "com.fenix.videoeditor.screenrecorder.live.notification.comment")) {
            this.toggleComments();
        } else if (TextUtils.equals(action, "com.fenix.videoeditor.screenrecorder.live.notification.toolsbox")) {
            this.openToolsBox();
        } else if (TextUtils.equals(action, "com.fenix.videoeditor.screenrecorder.live.notification.theme_update")) {
            // theme_update is the action onThemeChanged broadcasts, so a theme change ends in a
            // notification refresh.
            this.listener.onRefresh();
        }

    }

    @Override
    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    private void pauseLive() {
        // With no active controller nothing is paused, but the toast and the analytics report
        // still happen.
        LiveStreamManager controller = PlatformManager.getStreamController();
        if (controller != null) {
            controller.pauseLive();
        }

        ToastUtils.showToast(R.string.fenix_live_pause_prompt);
        LiveAnalytics.reportPauseClick(this.getPlatformName(), "noti");
    }

    private void resumeLive() {
        LiveStreamManager controller = PlatformManager.getStreamController();
        if (controller != null) {
            controller.resumeLive();
        }

    }

    /**
     * Stopping only asks for confirmation; the stream ends in onStopConfirmed. Tools dialogs for
     * YouTube, Twitch and generic live are closed whatever the current platform is.
     */
    private void stopLive() {
        this.showStopDialog();
        YoutubeToolsDialog.dismiss();
        TwitchToolsDialog.dismiss();
        LiveToolsDialog.dismissInstance();
        LiveAnalytics.reportStopClick(this.getPlatformName(), "noti");
    }

    private void showStopDialog() {
        // A repeated stop tap while the dialog is open shows nothing and skips the dialog-show
        // report. stopLive still reports the click.
        if (!this.stopDialogShowing) {
            Analytics2.reportStopDialogShow();
            View dialogView = LayoutInflater.from(this.context).inflate(R.layout.fenix_emoji_dialog_layout, null);
            TextView textView = dialogView.findViewById(R.id.emoji_title);
            // Reuses the emoji dialog layout with the title hidden, so only the stop prompt shows.
            textView.setVisibility(View.GONE);
            textView = dialogView.findViewById(R.id.emoji_message);
            textView.setText(R.string.fenix_stop_live_prompt);
            (new FenixDialog.Builder(this.context)).setView(dialogView).setCanceledOnTouchOutside(true).setPositiveButton(R.string.fenix_common_ok, (dialog, which) -> {
                this.onStopConfirmed(dialog, which);
            }).setNegativeButton(R.string.fenix_common_cancel, null).setOnDismissListener((dialog) -> {
                this.onStopDialogDismissed(dialog);
            }).create().show();
            this.stopDialogShowing = true;
        }
    }

    private void onStopConfirmed(FenixDialog dialog, int which) {
        // The stream is ended before dismiss(), and dismiss() fires onStopDialogDismissed, which
        // reopens the stop dialog for later taps.
        this.endLiveSession();
        dialog.dismiss();
        Analytics2.reportStopConfirm(this.getPlatformName());
    }

    private void onStopDialogDismissed(FenixDialog dialog) {
        this.stopDialogShowing = false;
    }

    private void endLiveSession() {
        // The order is: stop the controller if present, release the platform, then report by
        // whichever platform check matches.
        LiveStreamManager controller = PlatformManager.getStreamController();
        if (controller != null) {
            controller.stopLive();
        }

        PlatformManager.releasePlatform(context);
        if (PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
            LiveAnalytics.reportStopLiveClick("youtube", "noti");
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.FACEBOOK)) {
            LiveAnalytics.reportStopLiveClick("facebook", "noti");
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
            LiveAnalytics.reportStopLiveClick("twitch", "noti");
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.RTMP)) {
            LiveAnalytics.reportStopLiveClick("rtmp", "noti");
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITTER)) {
            LiveAnalytics.reportStopClick("twitter", "noti");
        }

    }

    private void toggleComments() {
        // Without a chat component nothing happens, not even a notification refresh.
        BaseSettingFragment chat = PlatformManager.getChatComponent();
        if (chat == null) {
            return;
        }

        // Flips chat visibility and stores the new state in the per-platform flag that
        // buildNotification reads as enabled, then refreshes. On platforms other than YouTube and
        // Twitch the chat toggles but no flag is stored, so their notification keeps enabled
        // false.
        if (chat.isShowing()) {
            chat.hide(FenixRecorderApplication.getAppContext());
            LiveFloatWindowManager.setCommentVisible(false);
            if (PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
                LiveSettings.getInstance(this.context).setLiveScheduleNotify(false);
            } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
                TwitchPrefs.getInstance(this.context).setScreenNotifyEnabled(false);
            }
        } else {
            chat.show(FenixRecorderApplication.getAppContext());
            LiveFloatWindowManager.setCommentVisible(true);
            if (PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
                LiveSettings.getInstance(this.context).setLiveScheduleNotify(true);
            } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
                TwitchPrefs.getInstance(this.context).setScreenNotifyEnabled(true);
            }
        }

        GlobalNotifier.getInstance(this.context).refreshNotification();
    }

    private void openToolsBox() {
        // Only YouTube, Twitch and RTMP have a tools dialog; for other platforms the action does
        // nothing.
        if (PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
            YoutubeToolsDialog.show(this.context);
            LiveAnalytics.reportToolsClick("youtube", "noti");
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
            TwitchToolsDialog.show(this.context);
            LiveAnalytics.reportToolsClick("twitch", "noti");
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.RTMP)) {
            LiveToolsDialog.show(this.context);
            LiveAnalytics.reportToolsClick("rtmp", "noti");
        }

    }

    /**
     * Analytics label for the current platform, or null when none of the five checked types
     * matches.
     */
    private String getPlatformName() {
        if (PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE)) {
            return "youtube";
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.FACEBOOK)) {
            return "facebook";
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH)) {
            return "twitch";
        } else if (PlatformManager.isPlatform(PlatformManager.PlatformType.MULTICAST)) {
            return "multicast";
        } else {
            return PlatformManager.isPlatform(PlatformManager.PlatformType.RTMP) ? "rtmp" : null;
        }
    }

    /**
     * Traces: null or STOPPED sets 3, LIVING sets 1, PAUSED sets 2. Each of these refreshes. Any
     * other state changes nothing and skips the refresh.
     */
    private void onLiveStateChanged(LiveStreamManager.LiveState state) {
        if (state != null && state != LiveStreamManager.LiveState.STOPPED) {
            if (state == LiveStreamManager.LiveState.LIVING) {
                this.liveState = 1;
                this.listener.onRefresh();
            } else if (state == LiveStreamManager.LiveState.PAUSED) {
                this.liveState = 2;
                this.listener.onRefresh();
            }
        } else {
            this.liveState = 3;
            this.listener.onRefresh();
        }

    }

    @Override
    public void release() {
        // Undoes both registrations: the state observer from the constructor and the theme
        // listener from buildNotification.
        StreamStateHolder.removeStateListener(this.stateListener);
        ThemeManager.getInstance().removeListener(this);
    }

    @Override
    public void onThemeChanged() {
        // An explicit broadcast to FenixReceiver in this app's own package.
        // FLAG_INCLUDE_STOPPED_PACKAGES lets it be delivered even if the package is in the stopped
        // state.
        Intent intent = new Intent(this.context, FenixReceiver.class);
        intent.setAction("com.fenix.videoeditor.screenrecorder.live.notification.theme_update");
        intent.setPackage(this.context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.context.sendBroadcast(intent);
    }
}
