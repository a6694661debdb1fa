/*
 * YouTube variant of the component settings, built on LiveToolsSettings. Each component flag maps
 * onto exactly one stored flag, so a getter returns what its setter wrote. Rank and donation goal
 * also read as off unless a channel id (non-empty getPea) is stored. One lazily created instance
 * is shared process-wide.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

public class YoutubeLiveSettings extends LiveToolsSettings implements LiveComponentSettings {

    /**
     * Built with the first Context passed to getInstance. Contexts passed in later calls are
     * ignored.
     */
    private static YoutubeLiveSettings instance2;

    public static YoutubeLiveSettings getInstance(Context context) {
        if (instance2 == null) {
            synchronized (YoutubeLiveSettings.class) {
                if (instance2 == null) {
                    instance2 = new YoutubeLiveSettings(context);
                }
            }
        }

        return instance2;
    }

    private YoutubeLiveSettings(Context context) {
        super(context);
    }

    @Override
    public void setNewInfoNotification(boolean newInfo) {
        setLiveNotiEnabled(newInfo);
    }

    @Override
    public boolean isDonationInfoEnabled() {
        return isLiveNotiEnabled();
    }


    @Override
    public void setDonationRankEnabled(boolean newInfo) {
        setShowRankToAnchor(newInfo);
    }

    @Override
    public boolean isDonationRankEnabled() {
        // With no channel id this is false even when the stored flag is on.
        return isChannelConnected() && isShowRankToAnchor();
    }


    @Override
    public void setSubscriptionGoalEnabled(boolean newInfo) {
        setSubscriptionOverScreen(newInfo);
    }

    @Override
    public boolean isSubscriptionGoalEnabled() {
        // Not gated on a channel, unlike the donation goal.
        return isSubscriptionOverScreen();
    }


    @Override
    public void setDonationGoalEnabled(boolean newInfo) {
        setDonationOverScreen(newInfo);
    }

    @Override
    public boolean isDonationGoalEnabled() {
        return isChannelConnected() && isDonationOverScreen();
    }

    @Override
    public boolean isAnchorScreen() {
        // Always false, so the switch dialog includes the audio alert row.
        return false;
    }

    @Override
    public boolean isViewerCountVisible(boolean platformMulticast) {
        // Ignores the multicast argument, like the multi-platform settings.
        return LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveNotifyLinkShown();
    }

    private boolean isChannelConnected() {
        return !TextUtils.isEmpty(getPea());
    }
}
