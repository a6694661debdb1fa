/*
 * Goal widget with a name, a value label whose current part is coloured by type, and a
 * GoalDegreeView that draws the percentage, all in a region that collapses to the left behind an
 * arrow toggle. setType sets the colour and the degree view mode, and setCurrentValue builds the
 * label from the stored goal, so a working order is setType, then setGoalValue, then
 * setCurrentValue. Arrow taps report the arrow's selected state, which is true while collapsed.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.GoalDegreeView;

public class GoalDegreeStyleView extends FrameLayout implements GoalView {

    private ImageView arrowView;
    private View extensibleRegion;
    private GoalDegreeView degreeView;
    private TextView nameText;
    private TextView valueText;

    private GoalView.StateListener stateListener;

    private String goalValue;
    private String currentValue;
    /**
     * Stays 0, a fully transparent colour, until setType gets 0 or 1; a label built before that
     * shows its current part invisible.
     */
    private int valueColor;

    public GoalDegreeStyleView(Context context) {
        this(context, null);
    }

    public GoalDegreeStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalDegreeStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.fenix_live_goal_degree_style_layout, this);

        findViewById(R.id.goal_degree_style_arrow_container).setOnClickListener(GoalDegreeStyleView.this::onArrowClicked);
        arrowView = findViewById(R.id.goal_degree_style_arrow);
        extensibleRegion = findViewById(R.id.goal_degree_extensible_region);
        extensibleRegion.setPivotX(0);
        degreeView = findViewById(R.id.goal_degree_view);

        nameText = findViewById(R.id.goal_degree_name);
        valueText = findViewById(R.id.goal_degree_value);
    }

    private void onArrowClicked(View v) {
        boolean legacy = arrowView.isSelected();

        // Nothing changes visually until setExpanded is called.
        stateListener.onChange(legacy);
    }

    public void setDegreeSize(int width, int height) {
        // Uses LinearLayout params, so the degree view's parent in the inflated layout has to be a
        // LinearLayout; any weight or margins set there are replaced.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        degreeView.setLayoutParams(params);
    }

    @Override
    public void setStateListener(GoalView.StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expanded) {
        arrowView.setSelected(!expanded);
        // Collapsing over 100 ms only scales the drawing, so the layout space stays reserved.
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

        String text = String.format("%s/%s", currentValue, goalValue);
        SpannableString spannable = new SpannableString(text);
        // The span runs from 0 to the length of the current value; for example, "30/100" colours
        // only "30" and leaves the slash and goal in the default text colour.
        spannable.setSpan(new ForegroundColorSpan(valueColor), 0, currentValue.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        valueText.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        degreeView.setPercentage(percentage);
    }

    @Override
    public void setType(int type) {
        // 1: donation, 0: subscription
        if (type == 1) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.donate)));
            arrowView.setImageResource(R.drawable.fenix_live_goal_orange_horizontal_arrow_selector);
            // The degree view gets mode 1 for type 1 and mode 2 for type 0; any other type keeps
            // the previous mode and colour.
            degreeView.setMode(1);
            valueColor = Color.parseColor("#ff940d");
        } else if (type == 0) {
            nameText.setText(String.format("%s: ", getResources().getString(R.string.fenix_common_subscribe)));
            arrowView.setImageResource(R.drawable.fenix_live_goal_green_horizontal_arrow_selector);
            degreeView.setMode(2);
            valueColor = Color.parseColor("#aeff00");
        }
    }

    @Override
    public View getView() {
        return this;
    }
}
