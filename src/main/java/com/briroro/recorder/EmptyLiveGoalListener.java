/*
 * No-op LiveGoalListener that ignores every goal update, for places where a listener is required.
 */
package com.briroro.recorder;

public class EmptyLiveGoalListener implements LiveGoalListener {
    @Override
    public void onGoalUpdate(LiveGoalInfo goal) {
        
    }
}
