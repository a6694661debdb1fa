/*
 * Keeps at most one rank window in static state: show creates it if needed, laid out for the last
 * known orientation, shows it and subscribes it to rank updates; hide unsubscribes, dismisses and
 * drops it so the next show builds a new one.
 */
package com.briroro.recorder;

import android.content.res.Configuration;

import java.util.List;

/**
 * donation rank display controller.
 *
 */
public class DonationRankWindowController {

    private static DonationRankFloatingWindow rankWindow;
    /**
     * Remembered without a window so ensureWindow lays out a new window for the current
     * orientation.
     */
    private static int orientation = Configuration.ORIENTATION_PORTRAIT;

    public static void onConfigurationChanged(Configuration config) {
        orientation = config.orientation;
        if (rankWindow != null) {
            rankWindow.layoutForOrientation(orientation);
        }
    }

    public static void show() {
        ensureWindow();
        rankWindow.show();
        // Subscribed after the window exists, so updates reach updateRank only while it is shown.
        DonationRankRepository.getInstance().addListener(rankListener);
    }

    /**
     * @param list ranked list of donations.
     */
    private static void updateRank(List<LiveGoalInfo> list) {
        if (rankWindow != null) {
            rankWindow.updateRank(list);
        }
    }

    /**
     * @param visible visibility.
     */
    public static void setVisible(boolean visible) {
        if (rankWindow != null) {
            rankWindow.layoutForOrientation(orientation);
            rankWindow.setRankVisible(visible);
        }
    }

    public static void hide() {
        DonationRankRepository.getInstance().removeListener(rankListener);
        if (rankWindow != null) {
            rankWindow.dismiss();
            rankWindow = null;
        }
    }

    private static void ensureWindow() {
        if (rankWindow == null) {
            rankWindow = new DonationRankFloatingWindow(FenixRecorderApplication.getAppContext());
            rankWindow.layoutForOrientation(orientation);
        }
    }

    /**
     * One listener reference, so removeListener in hide detaches what show added.
     */
    private static DonationRankRepository.RankListListener rankListener = DonationRankWindowController::onRankUpdate;

    private static void onRankUpdate(List list) {
        updateRank(list);
    }
}
