/*
 * Adapts the LiveComponentSettings calls onto settings stored by LiveToolsSettings, exposed as a
 * process-wide singleton. Setters forward straight to the inherited stored values. The donation
 * rank and donation goal getters also require a non-empty getPea() value, so they read false
 * whenever that value is missing, whatever was stored. isAnchorScreen is fixed at true, and the
 * viewer-count flag is read from LiveSettings.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

public class AuthSettingsManager extends LiveToolsSettings implements LiveComponentSettings {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    private static volatile AuthSettingsManager instance;

    /**
     * The first Context passed wins; later calls return the same instance whatever their argument.
     */
    public static AuthSettingsManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AuthSettingsManager.class) {
                if (instance == null) {
                    instance = new AuthSettingsManager(context);
                }
            }
        }
        return instance;
    }

    private AuthSettingsManager(Context context) {
        super(context);
    }

    @Override
    public void setNewInfoNotification(boolean enabled) {
        setRituEnabled(enabled);
    }

    @Override
    public boolean isDonationInfoEnabled() {
        return isRituEnabled();
    }

    @Override
    public void setDonationRankEnabled(boolean enabled) {
        setShowRankToUser(enabled);
    }

    @Override
    public boolean isDonationRankEnabled() {
        return hasToken() && isShowRankToUser();
    }

    @Override
    public void setSubscriptionGoalEnabled(boolean enabled) {
        setSubGoalEnabled(enabled);
    }

    @Override
    public boolean isSubscriptionGoalEnabled() {
        return isSubGoalEnabled();
    }

    @Override
    public boolean isAnchorScreen() {
        return true;
    }

    @Override
    public void setDonationGoalEnabled(boolean enabled) {
        setStoredDonationGoalEnabled(enabled);
    }

    @Override
    public boolean isDonationGoalEnabled() {
        return hasToken() && isStoredDonationGoalEnabled();
    }

    @Override
    public boolean isViewerCountVisible(boolean p) {
        // The argument is ignored; the result comes from LiveSettings built on the application
        // context.
        return LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isLiveNotifyLinkShown();
    }

    private boolean hasToken() {
        return !TextUtils.isEmpty(getPea());
    }
}
