/*
 * Goal widget with a name label, a "current/goal" label and a progress bar inside a region that
 * collapses to the left behind an arrow toggle. initView computes the full bar width once, and
 * setAchievementPercentage scales it. setType picks the label text and drawables. setCurrentValue
 * redraws the value text from both stored values, so setGoalValue has to be called first. Arrow
 * taps report the arrow's selected state, which is true while collapsed, and change nothing by
 * themselves.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class GoalDefaultStyleView extends FrameLayout implements GoalView {

    private ImageView arrowView;
    private View extensibleRegion;
    private View percentageBar;
    private TextView nameText;
    private TextView valueText;

    private GoalView.StateListener stateListener;

    private String goalValue;
    private String currentValue;
    private int maxWidth;

    public GoalDefaultStyleView(Context context) {
        this(context, null);
    }

    public GoalDefaultStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalDefaultStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.fenix_live_goal_default_style_layout, this);

        findViewById(R.id.goal_default_style_arrow_container).setOnClickListener(GoalDefaultStyleView.this::onArrowClicked);
        arrowView = findViewById(R.id.goal_default_style_arrow);
        extensibleRegion = findViewById(R.id.goal_default_extensible_region);
        // The left pivot keeps the region's left edge fixed while it scales to or from zero width.
        extensibleRegion.setPivotX(0);
        percentageBar = findViewById(R.id.goal_default_percentage);

        int arrowWidth = getResources().getDimensionPixelSize(R.dimen.fenix_live_goal_arrow_size);
        // Full bar width is the configured total width in pixels minus the arrow; unlike the
        // colourful style, no bar offset is taken off here.
        int totalWidth = ScreenUtils.dpToPx(getContext(), GoalStyleConfig.defaultGoalMetrics[0]);
        maxWidth = totalWidth - arrowWidth;

        nameText = findViewById(R.id.goal_default_name);
        valueText = findViewById(R.id.goal_default_value);
    }

    private void onArrowClicked(View v) {
        boolean legacy = arrowView.isSelected();

        stateListener.onChange(legacy);
    }

    @Override
    public void setStateListener(GoalView.StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expanded) {
        arrowView.setSelected(!expanded);
        // The animation lasts 100 ms; scale only changes drawing, so the region keeps its layout
        // space when collapsed.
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
        // Builds fresh RelativeLayout params, so the bar's parent must be a RelativeLayout, and
        // any rules or margins from the layout file are dropped. For example, maxWidth 300 at 30%
        // gives a 90 px bar at full height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (maxWidth * (percentage / 100.0f)), ViewGroup.LayoutParams.MATCH_PARENT);
        percentageBar.setLayoutParams(params);
    }

    @Override
    public void setType(int type) {
        // 1: donation, 0: subscription
        if (type == 1) {
            nameText.setText(getResources().getString(R.string.donate));
            arrowView.setImageResource(R.drawable.fenix_live_goal_yellow_horizontal_arrow_selector);
            percentageBar.setBackgroundResource(R.drawable.fenix_live_goal_default_donation_progress_foreground);
        } else if (type == 0) {
            nameText.setText(getResources().getString(R.string.fenix_common_subscribe));
            arrowView.setImageResource(R.drawable.fenix_live_goal_orange_horizontal_arrow_selector);
            percentageBar.setBackgroundResource(R.drawable.fenix_live_goal_default_subscription_progress_foreground);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
