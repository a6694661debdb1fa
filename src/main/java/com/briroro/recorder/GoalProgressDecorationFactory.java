/*
 * Builds a GoalDecorationRenderer for a MessageRemindOverlay banner sized to the screen's long
 * edge and the configured banner height. Scale and aspect ratio come from the video's display
 * ratio, and the vertical anchor comes from the stored reward-info rect. Visibility follows a
 * CompositeFlag over the orientation gate and the YouTube feature gate, and rate 0 makes the
 * renderer event-driven.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

public class GoalProgressDecorationFactory {

    public static GoalDecorationRenderer create(Context context, Point videoSize, boolean isLandscape) {
        int smallEdge = Math.min(videoSize.x, videoSize.y);
        int largeEdge = Math.max(videoSize.x, videoSize.y);
        // Long edge over short edge, so orientation doesn't matter: 1920x1080 gives about 1.778.
        float dar = (float) largeEdge / (float) smallEdge;

        Point screenSize = DeviceInfo.getRealDisplaySize(context);
        int maxEdge = Math.max(screenSize.x, screenSize.y);

        int bannerHeight = LiveToolsSettings.getInstance(context).getOrientationHeight(isLandscape);
        final OverlayLayer drawer = new MessageRemindOverlay(context, maxEdge, bannerHeight, isLandscape);


        // Equals 1 for any nonzero maxEdge, so the x anchor scale / 2 passed below is 0.5.
        float scale = (maxEdge / (float) maxEdge);
        // dar * scale divided by the banner's width-to-height ratio; e.g. dar 1.778, maxEdge 2400
        // and bannerHeight 200 give 1.778 / 12 ≈ 0.148.
        float aspectRatio = dar * scale / (maxEdge / (float) bannerHeight);

        RectF rect;
        if(isLandscape){
            rect = LiveToolsSettings.getInstance(context).getRewardInfoRectLandscape(true);
        }else{
            rect = LiveToolsSettings.getInstance(context).getRewardInfoRectPortrait(true);
        }

        final ObservableFlag conditionSource = new CompositeFlag(isLandscape ? LandscapeModeGate.getInstance() : PortraitModeGate.getInstance(),
                YouTubeFeatureGate.getInstance());

        float rectTop = rect.top;
        // When every edge is -1, the vertical anchor falls back to 0.5. In every other case,
        // rect.top is shifted by half the aspect ratio, e.g. 0.1 + 0.148 / 2 ≈ 0.174.
        if(rect.left == -1 && rect.top == -1 && rect.right == -1 && rect.bottom == -1){
            rectTop = 0.5f;
        }else if(rect.right != -1 && rect.top != -1) {
            rectTop += aspectRatio/2;
        }else{
          rectTop +=aspectRatio/2;
        }
        final GoalDecorationRenderer effect = new GoalDecorationRenderer(scale / 2 , rectTop, maxEdge,  bannerHeight, scale, aspectRatio, conditionSource, drawer,0);
        return effect;
    }
}
