/*
 * Provides one shared ObservableFlag whose starting value comes from the live-tools settings and
 * reflects whether advanced overlay features apply.
 */
package com.briroro.recorder;

public class AdvancedFeatureGate extends ObservableFlag {
    private static volatile AdvancedFeatureGate instance = new AdvancedFeatureGate();

    public static AdvancedFeatureGate getInstance() {
        return instance;
    }

    private AdvancedFeatureGate() {
    }

    @Override
    public boolean computeInitialValue() {
        // True only when all-over-screen mode is off and at least one goal is enabled; both reads
        // use the application context.
        return !LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).isAllOverScreen() && LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).isAnyGoalEnabled();
    }
}
