/*
 * Goal widget with an icon, a "current/goal" label and a horizontal progress bar inside a region
 * that collapses to the left behind an arrow toggle. initView works out the bar's pixel limits
 * once from a configured width, and setAchievementPercentage resizes the bar within them. The
 * label is rebuilt only in setCurrentValue, so setGoalValue must come first or the label shows the
 * old goal, or "null". Arrow taps report the arrow's selected state, which is true while the
 * region is collapsed.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class GoalColourfulStyleView extends FrameLayout implements GoalView {

    private ImageView arrowView;
    private View extensibleRegion;
    private View percentageBar;
    private ImageView icon;
    private TextView valueText;

    private GoalView.StateListener stateListener;

    private String goalValue;
    private String currentValue;
    private int maxWidth;
    private int barOffset;

    public GoalColourfulStyleView(Context context) {
        this(context, null);
    }

    public GoalColourfulStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalColourfulStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.fenix_live_goal_colourful_style_layout, this);

        findViewById(R.id.goal_colourful_style_arrow_container).setOnClickListener(GoalColourfulStyleView.this::onArrowClicked);
        arrowView = findViewById(R.id.goal_colourful_style_arrow);
        extensibleRegion = findViewById(R.id.goal_colourful_extensible_region);
        // Pivot at the left edge, so scaling X to 0 collapses the region toward its left side.
        extensibleRegion.setPivotX(0);
        percentageBar = findViewById(R.id.goal_colourful_percentage);

        // Maximum bar width is the configured total width minus the arrow and the bar offset; for
        // example, a 348 px total, a 48 px arrow and a 33 px offset give 267 px.
        int totalWidth = ScreenUtils.dpToPx(getContext(), GoalStyleConfig.colourfulGoalMetrics[0]);
        int arrowWidth = getResources().getDimensionPixelSize(R.dimen.fenix_live_goal_arrow_size);
        barOffset = ScreenUtils.dpToPx(getContext(), 16.5f);
        maxWidth = totalWidth - arrowWidth - barOffset;

        icon = findViewById(R.id.goal_colourful_icon);
        valueText = findViewById(R.id.goal_colourful_value);
    }

    private void onArrowClicked(View v) {
        boolean legacy = arrowView.isSelected();

        // stateListener must be set before the first tap; the region changes only when setExpanded
        // is called afterwards.
        stateListener.onChange(legacy);
    }

    @Override
    public void setStateListener(GoalView.StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expanded) {
        arrowView.setSelected(!expanded);
        animateRegion(expanded);
    }

    private void animateRegion(boolean widen) {
        extensibleRegion.animate()
                .scaleX(widen ? 1 : 0)
                .setDuration(100L)
                .start();
    }

    @Override
    public void setGoalValue(String value) {
        this.goalValue = value;
    }

    @Override
    public void setCurrentValue(String value) {
        this.currentValue = value;

        valueText.setText(String.format("%s/%s", currentValue, goalValue));
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        // Reuses the existing FrameLayout params, so margins and gravity from the layout stay in
        // place and only the width changes.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) percentageBar.getLayoutParams();
        // At 100 or more the bar fills its parent (MATCH_PARENT). Below that it grows from
        // barOffset, e.g. barOffset 33 and maxWidth 300 at 50% give 33 + 0.5 × 267 = 166 px.
        params.width = percentage >= 100 ? ViewGroup.LayoutParams.MATCH_PARENT : barOffset + (int) (percentage / 100.0f * (maxWidth - barOffset));
        percentageBar.setLayoutParams(params);
    }

    @Override
    public void setType(int type) {
        // 1: donation, 0: subscription
        if (type == 1) {
            icon.setImageResource(R.drawable.fenix_live_goal_colourful_yellow_icon);
            percentageBar.setBackgroundResource(R.drawable.fenix_live_goal_colourful_donation_progress_foreground);
            arrowView.setImageResource(R.drawable.fenix_live_goal_yellow_horizontal_arrow_selector);
        } else if (type == 0) {
            icon.setImageResource(R.drawable.fenix_live_goal_colourful_blue_icon);
            percentageBar.setBackgroundResource(R.drawable.fenix_live_goal_colourful_subscription_progress_foreground);
            arrowView.setImageResource(R.drawable.fenix_live_goal_blue_arrow_selector);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
