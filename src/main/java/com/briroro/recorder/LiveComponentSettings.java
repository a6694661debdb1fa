/*
 * Read and write access to the on/off state of each live overlay component.
 * LiveComponentSwitchDialog writes these flags from its switches, and LiveComponentViewAdapter
 * reads them to decide which preview views start visible.
 */
package com.briroro.recorder;

public interface LiveComponentSettings {

    boolean isViewerCountVisible(boolean platformMulticast);

    boolean isAnchorScreen();

    boolean isDonationInfoEnabled();

    boolean isDonationRankEnabled();

    boolean isSubscriptionGoalEnabled();

    boolean isDonationGoalEnabled();

    void setNewInfoNotification(boolean newInfo);

    void setDonationRankEnabled(boolean newInfo);

    void setSubscriptionGoalEnabled(boolean newInfo);

    void setDonationGoalEnabled(boolean newInfo);
}
