/*
 * Callback through which LiveGoalInfoSource.dispatchGoal delivers goal updates to each registered
 * listener.
 */
package com.briroro.recorder;

public interface LiveGoalListener {
    void onGoalUpdate(LiveGoalInfo goal);
}
