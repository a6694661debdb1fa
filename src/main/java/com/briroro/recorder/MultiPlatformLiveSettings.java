/*
 * Multi-platform variant of the component settings, built on LiveToolsSettings. Each component
 * flag maps onto two stored flags: every setter writes both, and every getter reports on when
 * either one is on. Rank and donation goal also need a connected channel, meaning a non-empty
 * getPea. One lazily created instance is shared process-wide.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

public class MultiPlatformLiveSettings extends LiveToolsSettings implements LiveComponentSettings {

    /**
     * Built with the first Context passed to getInstance. Contexts passed in later calls are
     * ignored.
     */
    private static MultiPlatformLiveSettings instance3;

    public static MultiPlatformLiveSettings getInstance(Context context) {
        if (instance3 == null) {
            synchronized (MultiPlatformLiveSettings.class) {
                if (instance3 == null) {
                    instance3 = new MultiPlatformLiveSettings(context);
                }
            }
        }

        return instance3;
    }

    private MultiPlatformLiveSettings(Context context) {
        super(context);
    }

    @Override
    public void setNewInfoNotification(boolean newInfo) {
        setLiveNotiEnabled(newInfo);
        setRituEnabled(newInfo);
    }

    @Override
    public boolean isDonationInfoEnabled() {
        // Either flag alone reads as on. After the next setNewInfoNotification call, the two flags
        // agree again.
        return isLiveNotiEnabled() || isRituEnabled();
    }

    @Override
    public void setDonationRankEnabled(boolean newInfo) {
        setShowRankToAnchor(newInfo);
        setShowRankToUser(newInfo);
    }

    @Override
    public boolean isDonationRankEnabled() {
        // Reads as off with no channel id, whatever the stored flags say, which also makes the
        // dialog's rank switch start off.
        return isChannelConnected() && (isShowRankToAnchor() || isShowRankToUser());
    }


    @Override
    public void setSubscriptionGoalEnabled(boolean newInfo) {
        setSubscriptionOverScreen(newInfo);
        setSubGoalEnabled(newInfo);
    }

    @Override
    public boolean isSubscriptionGoalEnabled() {
        // Not gated on a channel, unlike the donation goal.
        return isSubscriptionOverScreen() || isSubGoalEnabled();
    }


    @Override
    public void setDonationGoalEnabled(boolean newInfo) {
        setDonationOverScreen(newInfo);
        setStoredDonationGoalEnabled(newInfo);
    }

    @Override
    public boolean isDonationGoalEnabled() {
        // Needs a channel id, like rank, even when a stored flag is on.
        return isChannelConnected() && (isDonationOverScreen() || isStoredDonationGoalEnabled());
    }

    @Deprecated
    @Override
    public boolean isAnchorScreen() {
        // Always false, so the switch dialog adds the audio alert row and reports the
        // viewer-screen side in analytics.
        return false;
    }

    @Override
    public boolean isViewerCountVisible(boolean platformMulticast) {
        // Ignores the multicast argument and reads one LiveSettings flag through the application
        // context.
        return LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveNotifyLinkShown();
    }

    private boolean isChannelConnected() {
        return !TextUtils.isEmpty(getPea());
    }
}
