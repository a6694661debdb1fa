/*
 * Floating, non-focusable and non-touchable window that hosts the donation rank view at a size
 * taken from the tool settings. show starts the view's loop and applies visibility, dismiss stops
 * that loop first, and layoutForOrientation places the window from a relative bubble rectangle
 * scaled by the real display size.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.DonationRankView;

import java.util.List;

/**
 * Floating window showing the donation rank.
 */

public class DonationRankFloatingWindow extends FloatingWindow {

    private final DonationRankView rankView;

    public DonationRankFloatingWindow(Context context) {
        super(context);
        int width = LiveToolsSettings.getInstance(context).computeDonationWidth(context);
        int height = LiveToolsSettings.getInstance(context).getDonationComponentHeight(context);
        rankView = new DonationRankView(context);
        rankView.setTopDonationAreaVisible(LiveToolsSettings.getInstance(context).isTopMaxDonation());
        rankView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        setContent(rankView);
        setFocusable(false);
        setTouchable(false);
        setWidth(width);
        setHeight(height);
    }

    @Override
    public void show() {
        super.show();
        setRankVisible(YoutubeLiveSettings.getInstance(context).isDonationRankEnabled());
        // The loop started here is stopped again in dismiss.
        rankView.setLoopRunning(true);
    }

    public void setRankVisible(boolean show) {
        // The rank shows only when the caller asks for it and the live rank setting is on; either
        // one false gives GONE.
        rankView.setVisibility(show && YoutubeLiveSettings.getInstance(context).isDonationRankEnabled()
                ? View.VISIBLE : View.GONE);
    }

    /**
     * @param list rank of donation
     */
    public void updateRank(List<LiveGoalInfo> list) {
        rankView.setDonations(list);
    }

    /**
     * change donation rank position by screen orientation
     * @param orientation screen orientation.
     */
    public void layoutForOrientation(int orientation) {
        Point point = DeviceInfo.getRealDisplaySize(FenixRecorderApplication.getAppContext());
        int posX;
        int posY;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RectF info = LiveToolsSettings.getInstance(context).getBubbleRectPortrait(false);
            // Portrait scales left by the shorter display side and top by the longer one; e.g.
            // 1080x2340 with left 0.1 and top 0.2 gives (108, 468).
            posX = (int) (info.left * Math.min(point.x, point.y));
            posY = (int) (info.top * Math.max(point.x, point.y));
        } else {
            RectF info = LiveToolsSettings.getInstance(context).getBubbleRectLandscape(false);
            // Landscape swaps the sides: left scales by the longer side and top by the shorter
            // one.
            posX = (int) (info.left * Math.max(point.x, point.y));
            posY = (int) (info.top * Math.min(point.x, point.y));
        }
        setPosition(posX, posY);
        refresh();

    }

    @Override
    public void dismiss() {
        // Stops the loop started in show before dismissing.
        rankView.setLoopRunning(false);
        super.dismiss();
    }

    @Override
    protected String getPageName() {
        return getClass().getName();
    }

}
