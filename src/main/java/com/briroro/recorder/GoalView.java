/*
 * Contract shared by the goal style widgets: the host feeds values, percentage and type, drives
 * expansion, and hears arrow taps through StateListener.
 */
package com.briroro.recorder;

import android.view.View;

public interface GoalView {

    void setStateListener(StateListener listener);

    void setExpanded(boolean expanded);

    void setGoalValue(String value);

    void setCurrentValue(String value);

    void setAchievementPercentage(int percentage);

    void setType(int type);

    View getView();

    interface StateListener {
        void onChange(boolean legacy);
    }
}
