package com.briroro.recorder;

import android.content.Context;

/**
 * The YouTube chat component: starts the chat and viewer pollers of the current broadcast while
 * its windows are in use; the live session reads their counts and closes them when the live ends.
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
}
