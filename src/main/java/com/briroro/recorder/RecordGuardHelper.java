/*
 * Static wrappers around the record-guard flag in LiveSettings. The flag cannot be turned on while
 * the budget from LiveToolsSettings is positive.
 */
package com.briroro.recorder;

public class RecordGuardHelper {

    public static boolean isGuardEnabled() {
        return LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isRecordGuardEnabled();
    }

    public static void setGuardEnabled(boolean enabled) {
        // An enable request is ignored while the budget is above zero, so a budget of 0.5 leaves
        // the flag unchanged. Disabling always writes.
        if (enabled && getBudget() > 0) {
            return;
        }
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setRecordGuardEnabled(enabled);
    }

    public static float getBudget() {
        return LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getTgv();
    }
}
