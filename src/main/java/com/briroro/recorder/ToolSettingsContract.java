package com.briroro.recorder;

/**
 * The live tool switches (donation info, rank, goals, anchor screen, viewer count) kept by
 * AuthSettingsManager.
 */
public interface ToolSettingsContract {
    void setNewInfoNotification(boolean b);
    boolean isDonationInfoEnabled();
    void setDonationRankEnabled(boolean b);
    boolean isDonationRankEnabled();
    void setSubscriptionGoalEnabled(boolean b);
    boolean isSubscriptionGoalEnabled();
    boolean isAnchorScreen();
    void setDonationGoalEnabled(boolean b);
    boolean isDonationGoalEnabled();
    boolean isViewerCountVisible(boolean p);
}
