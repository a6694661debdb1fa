/*
 * Holds a pair of goal views and keeps their expanded state in step. setStyle picks a GoalView
 * class and a GoalStyleConfig metrics table per style value. It adds two instances with types 0
 * and 1, then links their state listeners. An expand or collapse from either item is applied to
 * both and passed to an outside listener. updateItem sends type 0 data to the second child and
 * type 1 data to the first. Both fields stay null until setStyle runs.
 */
package com.briroro.recorder.module.live.platforms.youtube.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.briroro.recorder.ScreenUtils;
import com.briroro.recorder.GoalCircleStyleView;
import com.briroro.recorder.GoalColourfulStyleView;
import com.briroro.recorder.GoalDefaultStyleView;
import com.briroro.recorder.GoalDegreeStyleView;
import com.briroro.recorder.GoalStyleConfig;
import com.briroro.recorder.GoalTextStyleView;
import com.briroro.recorder.GoalView;

public class LiveGoalViewGroup extends LinearLayout {
    private GoalView firstItem, secondItem;
    private GoalView.StateListener changeListener;

    public LiveGoalViewGroup(Context context) {
        this(context, null);
    }

    public LiveGoalViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveGoalViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call adds two more children and replaces the two references, without removing children
     * added before. Metric indices differ by style: style 1 uses [4] for height and [2] for the
     * gap, style 2 uses [3] × [1] with [2] as a left gap, and styles 3 and 4 and the default use
     * [2] as the top gap.
     */
    public void setStyle(int style) {
        if (style == 1) {
            int[] metrics = GoalStyleConfig.secondaryGoalMetrics;
            int height = ScreenUtils.dp2px(getContext(), metrics[4]);
            firstItem = new GoalTextStyleView(getContext());
            firstItem.setType(0);
            // Width wraps content; only the height comes from the metrics.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            addView(firstItem.getView(), params);
            secondItem = new GoalTextStyleView(getContext());
            secondItem.setType(1);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            params1.topMargin = ScreenUtils.dp2px(getContext(), metrics[2]);
            addView(secondItem.getView(), params1);
            // Style 1, 3, 4 and default stack the items vertically; style 2 alone places them side
            // by side.
            setOrientation(VERTICAL);
        } else if (style == 2) {
            int[] metrics = GoalStyleConfig.textGoalMetrics;
            int width = ScreenUtils.dp2px(getContext(), metrics[3]);
            int height = ScreenUtils.dp2px(getContext(), metrics[1]);
            firstItem = new GoalCircleStyleView(getContext());
            firstItem.setType(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            addView(firstItem.getView(), params);

            secondItem = new GoalCircleStyleView(getContext());
            secondItem.setType(1);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
            params1.leftMargin = ScreenUtils.dp2px(getContext(), metrics[2]);
            addView(secondItem.getView(), params1);
            setOrientation(HORIZONTAL);
        } else if (style == 3) {
            int[] metrics = GoalStyleConfig.colourfulGoalMetrics;
            int width = ScreenUtils.dp2px(getContext(), metrics[0]);
            int height = ScreenUtils.dp2px(getContext(), metrics[4]);
            firstItem = new GoalColourfulStyleView(getContext());
            firstItem.setType(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            addView(firstItem.getView(), params);

            secondItem = new GoalColourfulStyleView(getContext());
            secondItem.setType(1);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
            params1.topMargin = ScreenUtils.dp2px(getContext(), metrics[2]);
            addView(secondItem.getView(), params1);
            setOrientation(VERTICAL);
        } else if (style == 4) {
            int[] metrics = GoalStyleConfig.circleGoalMetrics;
            int height = ScreenUtils.dp2px(getContext(), metrics[5]);
            firstItem = new GoalDegreeStyleView(getContext());
            firstItem.setType(0);
            ((GoalDegreeStyleView)firstItem).setDegreeSize(ScreenUtils.dp2px(getContext(), metrics[3]),
                    ScreenUtils.dp2px(getContext(), metrics[4]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            addView(firstItem.getView(), params);

            secondItem = new GoalDegreeStyleView(getContext());
            secondItem.setType(1);
            ((GoalDegreeStyleView)secondItem).setDegreeSize(ScreenUtils.dp2px(getContext(), metrics[3]),
                    ScreenUtils.dp2px(getContext(), metrics[4]));
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);
            params1.topMargin = ScreenUtils.dp2px(getContext(), metrics[2]);
            addView(secondItem.getView(), params1);
            setOrientation(VERTICAL);
        } else {
            int[] metrics = GoalStyleConfig.defaultGoalMetrics;
            int width = ScreenUtils.dp2px(getContext(), metrics[0]);
            int height = ScreenUtils.dp2px(getContext(), metrics[4]);
            firstItem = new GoalDefaultStyleView(getContext());
            firstItem.setType(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            addView(firstItem.getView(), params);

            secondItem = new GoalDefaultStyleView(getContext());
            secondItem.setType(1);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, height);
            params1.topMargin = ScreenUtils.dp2px(getContext(), metrics[2]);
            addView(secondItem.getView(), params1);
            setOrientation(VERTICAL);
        }

        // Runs after both items exist, because each listener touches both of them.
        bindStateListeners();
    }

    private void bindStateListeners() {
        // Either item reporting a change goes through notifyState, so the pair always shows the
        // same state.
        firstItem.setStateListener(isExpanded -> notifyState(isExpanded));

        secondItem.setStateListener(isExpanded -> notifyState(isExpanded));
    }

    private void notifyState(boolean isExpanded) {
        // Sets both items, including the one that raised the event, then informs the outside
        // listener if one is set.
        firstItem.setExpanded(isExpanded);
        secondItem.setExpanded(isExpanded);
        if (changeListener != null) {
            changeListener.onChange(isExpanded);
        }
    }

    public void setStateChangeListener(GoalView.StateListener listener) {
        this.changeListener = listener;
    }

    /**
     * A null goal hides the matching item.
     */
    public void clearItem(int type) {
        updateItem(type, null, null, 0);
    }

    /**
     * Type 0 updates secondItem and type 1 updates firstItem; any other type does nothing. A null
     * goal makes the item INVISIBLE, so it keeps its space in the layout. Otherwise the item is
     * shown and given percentage, goal and current, in that order.
     */
    public void updateItem(int type, String goal, String current, int percentage) {
        if (type == 0) {
            if(goal == null) {
                secondItem.getView().setVisibility(INVISIBLE);
            } else {
                secondItem.getView().setVisibility(VISIBLE);
                secondItem.setAchievementPercentage(percentage);
                secondItem.setGoalValue(goal);
                secondItem.setCurrentValue(current);
            }
        } else if(type == 1) {
            if(goal == null) {
                firstItem.getView().setVisibility(INVISIBLE);
            } else {
                firstItem.getView().setVisibility(VISIBLE);
                firstItem.setAchievementPercentage(percentage);
                firstItem.setGoalValue(goal);
                firstItem.setCurrentValue(current);
            }
        }
    }
}
