package com.briroro.recorder;

import android.content.res.Configuration;
import android.text.TextUtils;

/**
 *  Manages the live goal floating window and the goal data shown in it.
 */
public class LiveGoalWindowController {

    /**
     * Goal data, cached per goal index.
     * @see GoalDataHelper
     */
    private GoalDataHelper.GoalData portraitInfo;
    /**
     * Holds goal index 1. portraitInfo holds index 0. The names don't match the indices.
     */
    private GoalDataHelper.GoalData landscapeInfo;

    // whether the feature is enabled.
    private boolean enabled = true;

    // goal data changed listener.
    private GoalDataHelper.GoalListener listener;

    // goal progress window.
    private static LiveGoalFloatingWindow goalWindow;
    // screen orientation.
    private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * window and orientation are static, so the static onConfigurationChanged can reach them
     * without an instance.
     */
    private static volatile LiveGoalWindowController instance;

    /**
     * Double-checked locking. instance is volatile, so another thread never sees a half-built
     * controller.
     */
    public static LiveGoalWindowController getInstance() {
        if (instance == null) {
            synchronized (LiveGoalWindowController.class) {
                if (instance == null) {
                    instance = new LiveGoalWindowController();
                }
            }
        }
        return instance;
    }

    /**
     * Helper data goes through updateDonation, so it takes the same permission and caching path as
     * direct calls.
     */
    private LiveGoalWindowController() {
        listener = (goalInfoPortrait, goalInfoLandscape) ->
                sendDonationPair(goalInfoPortrait, goalInfoLandscape);
    }

    /**
     * Updates a goal item of the window.
     * @see LiveGoalFloatingWindow
     *
     * @param index goal index, 0 or 1.
     * @param name name to show.
     * @param amountText amount text.
     * @param progress progress.
     */
    public void updateDonation(int index, String name, String amountText, int progress) {
        // Updates that arrive before start() or after stop() are dropped.
        if (goalWindow == null) {
            return;
        }
        // without the permission, pass the update straight to the window
        if (!FloatPermissionManager.getInstance().hasPermission(FenixRecorderApplication.getAppContext())) {
            goalWindow.updateGoal(index, name, amountText, progress);
            return;
        }
        // Only indices 0 and 1 are handled; others are ignored. Data is cached before sending, so
        // setEnabled(true) can re-send it.
        if (index == 0) {
            if (portraitInfo == null) {
                portraitInfo = new GoalDataHelper.GoalData();
            }
            portraitInfo.type = 0;
            portraitInfo.amountText = amountText;
            portraitInfo.totalText = name;
            portraitInfo.progress = progress;
            sendDonation(goalWindow, 0, portraitInfo);
        } else if (index == 1) {
            if (landscapeInfo == null) {
                landscapeInfo = new GoalDataHelper.GoalData();
            }
            landscapeInfo.type = 1;
            landscapeInfo.amountText = amountText;
            landscapeInfo.totalText = name;
            landscapeInfo.progress = progress;
            sendDonation(goalWindow, 1, landscapeInfo);
        }
    }

    private void refreshWindow() {
        // && binds tighter than ||. The window shows when the subscription goal is on, or when
        // getPea() is non-empty and the donation goal is on.
        if (!TextUtils.isEmpty(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getPea())
                && YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationGoalEnabled()
                || YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isSubscriptionGoalEnabled()) {
            // Position is set before show, so the window opens at its stored place.
            goalWindow.changeOrientation(orientation);
            goalWindow.show();
        }
    }

    /**
     * Starts listening for goal data.
     */
    public synchronized void start() {
        // add data change listener.
        GoalDataHelper.getInstance().addListener(listener);
        if (goalWindow == null) {
            goalWindow = new LiveGoalFloatingWindow(FenixRecorderApplication.getAppContext());
        }
        refreshWindow();
        if (!GoalDataHelper.getInstance().isRunning()) {
            GoalDataHelper.getInstance().start();
        }
    }

    /**
     * Detaches the listener, dismisses the window and stops the goal data helper.
     */
    public synchronized void stop() {
        GoalDataHelper.getInstance().removeListener(listener);
        if (goalWindow != null) {
            goalWindow.dismiss();
            // With goalWindow null, updateDonation returns early. The next start() builds a new
            // window.
            goalWindow = null;
        }
        if (GoalDataHelper.getInstance().isRunning()) {
            GoalDataHelper.getInstance().stop();
        }
    }

    /**
     * determine whether goal features are enabled.
     * @param enabled true represents that the feature is enabled;
     */
    public synchronized void setEnabled(boolean enabled) {
        // Assigned first, because sendDonation reads enabled.
        this.enabled = enabled;
        if (goalWindow != null) {
            if (!enabled) {
                goalWindow.dismiss();
            } else {
                // re-send the cached goal data.
                sendDonation(goalWindow, 0, portraitInfo);
                sendDonation(goalWindow, 1, landscapeInfo);
                refreshWindow();
            }
        }
    }

    /**
     * Item 0 needs a non-empty getPea(), the donation goal enabled and non-null data. Any other
     * index maps to item 1, which needs the subscription goal enabled and non-null data. If its
     * condition fails, the item is cleared with null texts and 0 progress.
     */
    private void sendDonation(LiveGoalFloatingWindow floatingWindow, int index, GoalDataHelper.GoalData data) {
        // exit if feature is disabled.
        if (!enabled) {
            return;
        }
        if (index == 0) {
            if (!TextUtils.isEmpty(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getPea())
                    && YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationGoalEnabled()
                    && data != null)  {
                floatingWindow.updateGoal(0, data.totalText, data.amountText, data.progress);
            } else {
                // clear the item.
                floatingWindow.updateGoal(0, null, null, 0);
            }
        } else {
            if (YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isSubscriptionGoalEnabled()
                    && data != null) {
                floatingWindow.updateGoal(1, data.totalText, data.amountText, data.progress);
            } else {
                floatingWindow.updateGoal(1, null, null, 0);
            }
        }
    }

    public static void onConfigurationChanged(Configuration config) {
        // Stored even with no window, so the next start() uses it.
        orientation = config.orientation;
        if (goalWindow != null) {
            goalWindow.changeOrientation(orientation);
        }
    }

    /**
     * Either argument may be null. A null one is skipped; its item is not cleared.
     */
    private void sendDonationPair(GoalDataHelper.GoalData goalInfo0, GoalDataHelper.GoalData goalInfo1) {
        if (goalInfo0 != null) {
            updateDonation(goalInfo0.type, goalInfo0.totalText, goalInfo0.amountText, goalInfo0.progress);
        }
        if (goalInfo1 != null) {
            updateDonation(goalInfo1.type, goalInfo1.totalText, goalInfo1.amountText, goalInfo1.progress);
        }
    }
}
