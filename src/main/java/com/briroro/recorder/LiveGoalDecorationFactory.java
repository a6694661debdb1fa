/*
 * Builds a GoalDecorationRenderer that draws a LiveGoalViewGroup, laid out off-screen at its
 * natural size, through a GoalOverlayDrawer. The view's size and the screen's long edge give the
 * effect's scale, and the video's display ratio gives its aspect ratio. The stored goal rect for
 * the current orientation gives its position. Visibility follows a CompositeFlag over the
 * orientation gate and the advanced feature gate, and rate 0 makes rendering event-driven.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.LiveGoalViewGroup;

public class LiveGoalDecorationFactory {

    public static GoalDecorationRenderer create(Context context, Point videoSize, boolean isLandscape) {

        // 创建目标布局
        final LiveGoalViewGroup goalView = new LiveGoalViewGroup(context);
        goalView.setStyle(LiveSettings.getInstance(context).getLiveSourceSelected());
        // Unspecified specs let the view take its natural size; the layout call that follows makes
        // getWidth and getHeight report that size.
        goalView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        goalView.layout(0, 0, goalView.getMeasuredWidth(), goalView.getMeasuredHeight());
        final int width = goalView.getWidth();
        final int height = goalView.getHeight();

        // 获取屏幕大小
        Point screenSize = DeviceInfo.getRealDisplaySize(context);
        int maxEdge = Math.max(screenSize.x, screenSize.y);

        // 计算缩放尺寸
        float scale = (width / (float) maxEdge);
        float dar = (float) Math.max(videoSize.x, videoSize.y) /(float)Math.min(videoSize.x, videoSize.y);
        // Scaled height in the same relative units: with dar 1.778, scale 0.25 and a 600x150 view,
        // 1.778 * 0.25 / 4 ≈ 0.111.
        float aspectRatio = dar * scale / (width / (float) height);

        // 计算位置
        RectF rect;
        if (isLandscape) {
            rect = LiveToolsSettings.getInstance(context).getGoalLandscapeRect(true);
        } else {
            rect = LiveToolsSettings.getInstance(context).getGoalPortraitRect(true);
        }
        Logger.log("goalDecoration landscape:", isLandscape +",goal rect:" + rect);
        // The stored rect's left and top are taken as the goal's corner; the renderer receives
        // them plus half the scaled width and half the aspect ratio.
        final float centerX = rect.left;
        final float centerY = rect.top;

        final OverlayLayer drawer = new GoalOverlayDrawer(context, goalView);
        ObservableFlag conditionSource = new CompositeFlag(isLandscape ? LandscapeModeGate.getInstance() : PortraitModeGate.getInstance(),
                AdvancedFeatureGate.getInstance());
        return new GoalDecorationRenderer(centerX + (scale / 2), centerY + (aspectRatio / 2), width, height, scale, aspectRatio, conditionSource, drawer, 0l);
    }
}
