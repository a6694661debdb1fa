/*
 * Wrap-content floating window for the live goal view group, positioned from a relative goal
 * rectangle per orientation. Public show, dismiss, updateGoal and changeOrientation only post work
 * to the UI thread, so callers on any thread reach the view in posting order. When the view folds,
 * one side of the window shrinks to the arrow size: height for the type-two style, width for the
 * others.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.LiveGoalViewGroup;

public class LiveGoalFloatingWindow extends FloatingWindow {

    private final LiveGoalViewGroup goalView;
    private final int arrowSize;
    private volatile int orientation;

    public LiveGoalFloatingWindow(Context context) {
        super(context);

        // Pixel size used for the folded side of the window.
        arrowSize = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_goal_arrow_size);
        int sourceSelected = LiveSettings.getInstance(context).getLiveSourceSelected();
        // The style is read once here and captured by the state listener, so it stays fixed for
        // this window.
        final boolean isTypeTwo = GoalStyleConfig.isTypeTwo(sourceSelected);
        goalView = new LiveGoalViewGroup(context);
        goalView.setStyle(LiveSettings.getInstance(context).getLiveSourceSelected());
        goalView.setLayoutParams(new FrameLayout.LayoutParams(
           ViewGroup.LayoutParams.WRAP_CONTENT,
           ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        setContent(goalView);
        goalView.setStateChangeListener(expanded -> applyArrowSize(isTypeTwo, expanded));

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void applyArrowSize(boolean isTypeTwo, boolean expanded) {
        // when folded, the arrow size limits the height (type two) or the width (other types)
        if (isTypeTwo) {
            if (expanded) {
                setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                setHeight(arrowSize);
            }
        } else {
            if (expanded) {
                setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                setWidth(arrowSize);
            }
        }
        refresh();
    }

    /**
     * Updates a goal item on the UI thread.
     * @param index goal index.
     * @param name name to show.
     * @param amountText amount text.
     * @param progress progress.
     */
    public void updateGoal(final int index, final String name, final String amountText, final int progress) {
        // Arguments are captured and applied later on the UI thread.
        ThreadUtils.runOnUiThread(() -> applyGoal(index, name, amountText, progress));
    }

    /**
     * Applies a goal item, with the progress clamped to [0, 100].
     * @param index goal index.
     * @param name name to show.
     * @param amountText amount text.
     * @param progress progress.
     */
    private void applyGoal(int index, String name, String amountText, int progress) {
        Logger.log("LiveGoalFloatingWindow", "update");
        // Progress is clamped before reaching the view: 150 becomes 100 and -5 becomes 0.
        goalView.updateItem(index, name, amountText,
                Math.max(Math.min(progress, 100), 0));
    }

    private void showInternal() {
        super.show();
    }

    @Override
    public void show() {
        ThreadUtils.runOnUiThread(this::showInternal);
    }

    @Override
    public void dismiss() {
        // dismissWindow logs, then dismisses. Both steps run on the UI thread.
        ThreadUtils.runOnUiThread(this::dismissWindow);
    }

    private void dismissWindow() {
        Logger.log("LiveGoalFloatingWindow", "dismiss");
        super.dismiss();
    }

    @Override
    protected String getPageName() {
        // Simple class name, unlike the rank and message windows, which return the full name.
        return getClass().getSimpleName();
    }

    /**
     * change orientation
     * @param orientation orientation.
     */
    public void changeOrientation(int orientation) {
        // The orientation is captured and the layout runs later on the UI thread.
        ThreadUtils.runOnUiThread(() -> layoutForOrientation(orientation));
    }

    private void layoutForOrientation(int orientation) {

        this.orientation = orientation;
        Point point = DeviceInfo.getRealDisplaySize(FenixRecorderApplication.getAppContext());
        int posX;
        int posY;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            RectF info = LiveToolsSettings.getInstance(context).getGoalPortraitRect(false);
            // Portrait scales left by the shorter display side and top by the longer; e.g.
            // 1080x2340 with left 0.5 and top 0.1 gives (540, 234).
            posX = (int) (info.left * Math.min(point.x, point.y));
            posY = (int) (info.top * Math.max(point.x, point.y));
        } else {
            RectF info = LiveToolsSettings.getInstance(context).getGoalLandscapeRect(false);
            // Landscape uses the longer side for left and the shorter side for top.
            posX = (int) (info.left * Math.max(point.x, point.y));
            posY = (int) (info.top * Math.min(point.x, point.y));
        }
        setPosition(posX, posY);
        refresh();
    }
}
