/*
 * Keeps a three-valued flag in LiveToolsSettings through getPpalms and setPpalms, moving it
 * between 0, 1 and 2.
 */
package com.briroro.recorder;

public class PauseStateHelper {
    /**
     * When isPaused is true, states 1 and 2 go to 0. When false, any state except 2 goes to 1, so
     * 2 holds until a call with true.
     */
    public static void updatePauseState(boolean isPaused) {
        int pauseState = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getPpalms();
        if (isPaused) {
            if (pauseState == 1 || pauseState == 2) {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setPpalms(0);
            }
        } else {
            if (2 != pauseState) {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setPpalms(1);
            }
        }
    }

    /**
     * True only for state 1.
     */
    public static boolean isPaused() {
        return LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getPpalms() == 1;
    }

    /**
     * Moves state 1 to 2; states 0 and 2 stay as they are.
     */
    public static void markPauseEnded() {
        if (LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getPpalms() == 1) {
            LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setPpalms(2);
        }
    }
}
