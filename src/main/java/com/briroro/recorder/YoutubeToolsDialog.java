package com.briroro.recorder;

import android.content.Context;
import android.view.View;

/**
 * The live tools of a YouTube stream (camera, live info, audio, brush, share), opened from the
 * live window and the notification: TwitchToolsDialog on YouTube's settings
 * (LiveSettings). It shares TwitchToolsDialog's single instance, so TwitchToolsDialog.dismiss()
 * closes it too.
 */
public class YoutubeToolsDialog extends TwitchToolsDialog {

    public static void show(Context context) {
        if (instance == null) {
            synchronized (TwitchToolsDialog.class) {
                if (instance == null) {
                    instance = new YoutubeToolsDialog(context);
                }
            }
        }

        if (instance.dialog != null) {
            instance.dialog.show();
        }
    }

    private YoutubeToolsDialog(Context context) {
        super(context);
    }

    @Override
    boolean isLiveInfoShown(Context context) {
        return LiveSettings.getInstance(context).isLiveNotifyLinkShown();
    }

    @Override
    void setLiveInfoShown(Context context, boolean shown) {
        LiveSettings.getInstance(context).setLiveNotifyLinkShown(shown);
    }

    /** The next live starts with the same audio (YoutubeLiveSession.isRecordingAudio). */
    @Override
    boolean isAudioOn(Context context) {
        return LiveSettings.getInstance(context).isLiveNotifyAllowed();
    }

    @Override
    void setAudioOn(Context context, boolean on) {
        LiveSettings.getInstance(context).setLiveNotifyAllowed(on);
    }

    /** As the live window starts it on YouTube: the viewer count alone. */
    @Override
    void showInfo(BaseSettingFragment component) {
        super.showInfo(component);
        component.setInfoVisibility(View.GONE);
    }

    @Override
    String getShareLink(Context context) {
        return LiveSettings.getInstance(context).getLiveStreamUrl();
    }

    @Override
    String shareSource() {
        return "youtube_tools_dialog";
    }
}
