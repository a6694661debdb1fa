/*
 * Builds a GoalDecorationRenderer for the donation bitmap, placed at the saved bubble position for
 * the current orientation, with its size given as fractions of the screen.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

public class PreviewWindowFactory {
    public static GoalDecorationRenderer createPreviewWindow(Context context, Point displaySize, boolean isOrientationLandscape) {
        int bitmapWidth = LiveToolsSettings.getInstance(context).computeDonationWidth(context);
        int bitmapHeight = LiveToolsSettings.getInstance(context).getDonationComponentHeight(context);
        float bitmapRatio = (float) bitmapWidth / bitmapHeight;

        int shortSide = Math.min(displaySize.x, displaySize.y);
        int longSize = Math.max(displaySize.x, displaySize.y);
        float screenPixelRatio = (float) longSize / shortSide;

        Point orgDisplaySize = DeviceInfo.getRealDisplaySize(context);
        // Width is a fraction of the real display's long side, and height is a fraction of the
        // short side that keeps the bitmap's aspect. For example, a 400×100 bitmap on a 2000×1000
        // display gives a width of 0.2 and a height of 0.2 × 2 / 4 = 0.1.
        float bubbleOrgWidth = (float) bitmapWidth / Math.max(orgDisplaySize.x, orgDisplaySize.y);
        float bubbleOrgHeight = bubbleOrgWidth * screenPixelRatio / bitmapRatio;

        RectF bubbleRect;
        if (isOrientationLandscape) {
            bubbleRect = LiveToolsSettings.getInstance(context).getBubbleRectLandscape(true);
        } else {
            bubbleRect = LiveToolsSettings.getInstance(context).getBubbleRectPortrait(true);
        }

        float left = bubbleRect.left;
        float top = bubbleRect.top;

        DonationRankOverlay donationRankOverlay = new DonationRankOverlay(context, bitmapWidth, bitmapHeight);

        // The stored rect gives the top-left corner, so half the size is added to pass the
        // bubble's centre.
        return new GoalDecorationRenderer(
                left + bubbleOrgWidth / 2,
                top + bubbleOrgHeight / 2,
                bitmapWidth,
                bitmapHeight,
                bubbleOrgWidth,
                bubbleOrgHeight,
                new CompositeFlag(isOrientationLandscape ? LandscapeModeGate.getInstance() : PortraitModeGate.getInstance(), DonationModeFlag.getInstance()),
                donationRankOverlay, 50L);
    }
}
