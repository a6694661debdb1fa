package com.briroro.recorder;

import android.content.Context;

/**
 * The YouTube chat component: starts the chat and viewer pollers of the current broadcast while
 * its windows are in use, and stops them when the live has ended.
 */
public class YoutubeSettingsFragment extends BaseSettingFragment {

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        ViewerPollTask stats = PlatformManager.getStatsComponent();
        if (stats != null) {
            stats.start(this);
        }
        ChatPollTask chat = PlatformManager.getEventComponent();
        if (chat != null) {
            chat.start(this);
        }
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        if (liveSession != null && liveSession.isLiving() || isInUse()) {
            return;
        }
        ViewerPollTask stats = PlatformManager.getStatsComponent();
        if (stats != null) {
            stats.stop();
        }
        ChatPollTask chat = PlatformManager.getEventComponent();
        if (chat != null) {
            chat.stop();
        }
    }
}
