/*
 * Builds a floating comment panel that rests at a screen edge with only an arrow strip showing,
 * and slides out to show the comment count. The base class constructor calls initPositions, then
 * createPanelView, then updateLayout and onInitialized, so every position and view here is ready
 * before the arrows are first set. After each slide, onStateSettled brings the arrows and the
 * count back in line with the expanded flag.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class HistoricalCommentPanel extends SlidingCommentPanel {
    /**
     * These fields have no initializers, so the values that initPositions and createPanelView
     * assign while the superclass constructor runs are not reset afterwards.
     */
    private ImageView rightArrow;
    private ImageView leftArrow;
    private TextView countText;
    private int commentCount;
    private int arrowMargin;
    private int arrowWidth;

    public HistoricalCommentPanel(Context context) {
        super(context, null);
    }

    /**
     * Arrows are left alone while the panel slides; onStateSettled updates them once the slide
     * ends.
     */
    @Override
    protected void onExpandChanged(boolean expanded) {
    }

    @Override
    protected void initPositions() {
        arrowWidth = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_panel_arrow_width);
        arrowMargin = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_historical_panel_arrow_margin);
        // In landscape the expanded panel's x is the comment window x, pulled left by the arrow
        // margin.
        openPosition = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_window_x) - arrowMargin;
        verticalOffset = context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_window_y);
        screenEdgeOffset = DeviceInfo.getStatusBarHeight(context);
        // Width of the strip left on screen when collapsed: the arrow plus its margin.
        arrowOffset = arrowWidth + arrowMargin;
    }

    @Override
    protected ViewGroup createPanelView() {
        LinearLayout panel = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fenix_live_historical_comment_panel, null);
        countText = panel.findViewById(R.id.live_comment_counts_horizontal);
        leftArrow = panel.findViewById(R.id.live_historical_comment_icon_horizontal_left);
        rightArrow = panel.findViewById(R.id.live_historical_comment_icon_horizontal_right);
        panel.setOnClickListener(this);
        setCommentCount(0);
        return panel;
    }

    @Override
    protected void onInitialized() {
        updateArrowVisibility();
    }

    @Override
    public void setCommentCount(int count) {
        commentCount = count;
        // The count goes into the format string as text, so 12 fills the fenix_comment_counts
        // pattern as "12".
        countText.setText(context.getString(R.string.fenix_comment_counts, String.valueOf(commentCount)));
    }

    @Override
    public int getCommentCount() {
        return commentCount;
    }

    @Override
    protected void updateLayout() {
        if (landscape) {
            // Collapsed landscape x hides all but arrowOffset pixels on the left. A 300 px wide
            // panel with arrowOffset 40 sits at -260, so pixels 0 to 40 stay visible. The panel is
            // pinned verticalOffset above the bottom.
            setX(expanded ? openPosition : -getWidth() + arrowOffset);
            setY(DeviceInfo.getScreenHeight(context) - getHeight() - verticalOffset);
        } else {
            // Recomputed on every call because the screen width changes with rotation. Collapsed
            // portrait x leaves arrowOffset pixels showing at the right edge.
            closedPosition = DeviceInfo.getScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.fenix_live_comment_box_width) - arrowMargin - verticalOffset - arrowWidth;
            setX(expanded ? closedPosition : DeviceInfo.getScreenWidth(context) - arrowOffset);
            setY(screenEdgeOffset);
        }
    }

    @Override
    protected void onOrientationChanged(boolean landscape) {
        updateArrowVisibility();
    }

    @Override
    protected void onStateSettled(boolean expanded) {
        updateArrowVisibility();
    }

    private void updateArrowVisibility() {
        // The two orientations mirror each other: when collapsed, landscape shows the right arrow
        // and portrait the left one. The count is visible only while expanded.
        if (landscape) {
            leftArrow.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
            rightArrow.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
        } else {
            leftArrow.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
            rightArrow.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        }
        countText.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected String getPageName() {
        return this.getClass().getName();
    }
}
