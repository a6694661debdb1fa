/*
 * Goal widget that shows progress in a GoalCircleView and folds it away vertically with an arrow
 * toggle. Values and percentage pass straight to the circle view; this class only handles the
 * arrow image per type and the collapse animation. Arrow taps report the arrow's selected state,
 * which setExpanded sets to the opposite of expanded, so listeners receive true while the circle
 * is collapsed.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.module.live.platforms.youtube.donation.ui.view.GoalCircleView;

public class GoalCircleStyleView extends FrameLayout implements GoalView {

    private ImageView arrowView;
    private GoalCircleView circleView;

    private GoalView.StateListener stateListener;

    public GoalCircleStyleView(Context context) {
        this(context, null);
    }

    public GoalCircleStyleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalCircleStyleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.fenix_live_goal_circle_style_layout, this);

        findViewById(R.id.goal_circle_style_arrow_container).setOnClickListener(GoalCircleStyleView.this::onArrowClicked);
        arrowView = findViewById(R.id.goal_circle_style_arrow);
        circleView = findViewById(R.id.goal_circle_view);

        // Pivot at the top edge, so scaling Y to 0 shrinks the circle toward its top rather than
        // its centre.
        circleView.setPivotY(0);
    }

    private void onArrowClicked(View v) {
        boolean legacy = arrowView.isSelected();

        // stateListener must be set before the first tap; nothing changes here, so the circle only
        // expands or collapses when setExpanded is called.
        stateListener.onChange(legacy);
    }

    @Override
    public void setStateListener(GoalView.StateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setExpanded(boolean expanded) {
        arrowView.setSelected(!expanded);
        // Animates over 100 ms; scale 0 hides the circle but keeps its layout space.
        animateCircle(expanded);
    }

    private void animateCircle(boolean expand) {
        circleView.animate()
                .scaleY(expand ? 1 : 0)
                .setDuration(100L)
                .start();
    }

    @Override
    public void setGoalValue(String value) {
        circleView.setGoalValue(value);
    }

    @Override
    public void setCurrentValue(String value) {
        circleView.setCurrentValue(value);
    }

    @Override
    public void setAchievementPercentage(int percentage) {
        circleView.setAchievementPercentage(percentage);
    }

    @Override
    public void setType(int type) {
        // 1: donation, 0: subscription
        if (type == 1) {
            arrowView.setImageResource(R.drawable.fenix_live_goal_orange_vertical_arrow_selector);
        } else if (type == 0) {
            arrowView.setImageResource(R.drawable.fenix_live_goal_green_vertical_arrow_selector);
        }
        // Called for every type, while the arrow image changes only for 0 or 1, so other values
        // keep the previous arrow.
        circleView.setType(type);
    }

    @Override
    public View getView() {
        return this;
    }
}
