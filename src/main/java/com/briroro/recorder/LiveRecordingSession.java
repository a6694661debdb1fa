/*
 * Lifecycle hooks for a live-session screen that start and stop the Twitch chat and viewer-count
 * components taken from PlatformManager. The viewer counter starts on every resume and stops on
 * every stop. Chat starts on start, restarts on resume while live, and stops on stop only when not
 * live and not in use. The casts assume PlatformManager returns these exact types. When recording
 * begins, the camera prompt is shown once, guarded by a TwitchPrefs flag.
 */
package com.briroro.recorder;

import android.content.Context;

public class LiveRecordingSession extends BaseSettingFragment {

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        TwitchChatManager chatManager = (TwitchChatManager) PlatformManager.getEventComponent();
        if (chatManager != null) {
            chatManager.start(this);
        }
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        TwitchViewerCounter statsComponent = (TwitchViewerCounter) PlatformManager.getStatsComponent();

        if (statsComponent != null) {
            statsComponent.start(this);
        }

        // While still live after a resume, re-attach to the context and restart chat so it keeps
        // receiving events.
        if (liveSession.isLiving()) {
            attach(context);
            TwitchChatManager eventComponent = (TwitchChatManager) PlatformManager.getEventComponent();

            if (eventComponent != null) {
                eventComponent.start(this);
            }
        }
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        TwitchViewerCounter statsComponent = (TwitchViewerCounter) PlatformManager.getStatsComponent();
        if (statsComponent != null) {
            statsComponent.stop();
        }

        // Chat is left running while streaming continues or the screen is still in use; only the
        // viewer counter stops unconditionally.
        if (liveSession != null && !liveSession.isLiving() && !isInUse()) {
            TwitchChatManager eventComponent = (TwitchChatManager) PlatformManager.getEventComponent();
            if (eventComponent != null) {
                eventComponent.stop();
            }
        }
    }

    @Override
    protected void onStateChanged(boolean state) {
    }

    @Override
    protected void onRecordingBegin() {
        // The flag defaults to true and is cleared before the prompt is shown, so the prompt
        // appears at most once per install data.
        if (TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).isCameraPromptPending()) {
            TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).setCameraPromptPending(false);
            liveController.showCameraPrompt();
        }
    }

}
