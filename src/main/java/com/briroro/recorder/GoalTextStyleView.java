/*
 * Text-only goal widget: a name label and a "current/goal" label inside a region that collapses to
 * the left behind an arrow toggle. It draws no progress, so setAchievementPercentage is empty.
 * setCurrentValue formats both stored values, so setGoalValue has to be called before it. Arrow
 * taps report the arrow's selected state, which setExpanded keeps as the opposite of expanded.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

public class GoalTextStyleView extends FrameLayout implements GoalView {

    private ImageView arrowView;
    private View extensibleRegion;
    private TextView nameText;
    private TextView valueText;

    private GoalView.StateListener stateListener;

    private String goalValue;
    private String currentValue;

    public GoalTextStyleView(Context context) {
        this(context, null);
    }

    public GoalTextStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalTextStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.fenix_live_goal_text_style_layout, this);

        findViewById(R.id.goal_text_style_arrow_container).setOnClickListener(GoalTextStyleView.this::onArrowClicked);
        arrowView = findViewById(R.id.goal_text_style_arrow);
        extensibleRegion = findViewById(R.id.goal_text_extensible_region);
        // The left pivot keeps the left edge fixed while X scales between 0 and 1.
        extensibleRegion.setPivotX(0);

        nameText = findViewById(R.id.goal_text_name);
        valueText = findViewById(R.id.goal_text_value);
    }

    private void onArrowClicked(View v) {
        boolean legacy = arrowView.isSelected();

        // Passes true while collapsed; the view changes only when setExpanded is then called.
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

        // For example, goal "100" then current "70" gives "70/100"; calling this before
        // setGoalValue prints "null" for the goal.
        valueText.setText(String.format("%s/%s", currentValue, goalValue));
    }

    @Override
    public void setAchievementPercentage(int percentage) {
    }

    @Override
    public void setType(int type) {
        // 1: donation, 0: subscription
        if (type == 1) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.donate)));
            arrowView.setImageResource(R.drawable.fenix_live_goal_white_arrow_selector);
        } else if (type == 0) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.fenix_common_subscribe)));
            arrowView.setImageResource(R.drawable.fenix_live_goal_white_arrow_selector);
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
