/*
 * Full-screen, non-focusable, non-touchable window that places one message view inside it.
 * showMessage posts the layout to the UI thread, which reapplies the orientation, fills the view,
 * measures it within the screen, picks a position from the bounds, pulls it back inside the right
 * and bottom edges and shows the window. setBounds must have been called before the first message,
 * since the layout reads bounds.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.view.View;

import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.MessageRemindView;

public class MessageRemindFloatingWindow extends FloatingWindow {

    private final MessageRemindView remindView;
    private final Context context4;
    private int orientation;
    private RectF bounds;

    public MessageRemindFloatingWindow(Context context) {
        super(context);
        this.context4 = context;
        remindView = new MessageRemindView(context);
        setContent(remindView);
        setFocusable(false);
        setTouchable(false);
        setWidth(DeviceInfo.getScreenWidth(context));
        setHeight(DeviceInfo.getScreenHeight(context));
    }

    private void showMessageOnUi(LiveGoalInfo liveGoalInfo) {
        layoutMessage(liveGoalInfo);
    }

    public void showMessage(final LiveGoalInfo liveGoalInfo) {
        ThreadUtils.runOnUiThread(() -> showMessageOnUi(liveGoalInfo));
    }

    private void dismissWindow() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        ThreadUtils.runOnUiThread(this::dismissWindow);
    }

    private void layoutMessage(LiveGoalInfo liveGoalInfo) {
        // Reapplied on each message so the window matches the current screen size before
        // measuring.
        changeOrientation(orientation);
        remindView.showMessage(liveGoalInfo);
        int maxWidth = DeviceInfo.getScreenWidth(context4);
        int maxHeight = DeviceInfo.getScreenHeight(context4);
        int width = DeviceInfo.getScreenWidth(context4);
        int height = DeviceInfo.getScreenHeight(context4);

        // AT_MOST lets the view be smaller than the screen but never larger.
        remindView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));

        int measuredWidth = remindView.getMeasuredWidth();
        int measuredHeight = remindView.getMeasuredHeight();

        int posX;
        int posY;

        if (bounds.left == -1 && bounds.top == -1
                && bounds.right == -1 && bounds.bottom == -1) {
            // All four bounds at -1 centers the view; e.g. width 1080 and measured width 400 give
            // posX 340.
            posX = (width - measuredWidth) / 2;
            posY = (height - measuredHeight) / 2;
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                posX = (int) (width * bounds.left);
                posY = (int) (height * bounds.top);
            } else {
                // Landscape reads the right/bottom fractions; e.g. width 2340 and right 0.3 give
                // posX 702.
                posX = (int) (width * bounds.right);
                posY = (int) (height * bounds.bottom);
            }
        }

        // Only overflow past the right or bottom edge is corrected; e.g. posX 900 plus width 400
        // on a 1080 screen becomes 680.
        if (posX + measuredWidth > maxWidth) {
            posX = maxWidth - measuredWidth;
        }

        if (posY + measuredHeight > maxHeight) {
            posY = maxHeight - measuredHeight;
        }
        // The view is moved inside the full-screen window rather than moving the window itself.
        remindView.setX(posX);
        remindView.setY(posY);
        this.show();
    }

    /**
     * Changes the screen orientation of the window.
     * @param orientation screen orientation.
     */
    public void changeOrientation(int orientation) {
        this.orientation = orientation;
        remindView.setScreenOrientation(orientation);
        setWidth(DeviceInfo.getScreenWidth(context4));
        setHeight(DeviceInfo.getScreenHeight(context4));
        // A window that is not showing stays hidden; only a shown one is shown again after the
        // resize.
        if (isShowing()) {
            show();
        }
    }

    @Override
    protected String getPageName() {
        return getClass().getName();
    }

    /**
     * Sets the relative message position: left/top for portrait,
     * right/bottom for landscape; all -1 centers the message.
     * @param bounds relative positions.
     */
    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }
}
