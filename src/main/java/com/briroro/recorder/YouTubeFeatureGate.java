/*
 * Provides one shared ObservableFlag whose starting value shows whether donation info is enabled
 * in the auth settings but not in the live settings.
 */
package com.briroro.recorder;

public class YouTubeFeatureGate extends ObservableFlag {
    private static volatile YouTubeFeatureGate instance = new YouTubeFeatureGate();

    public static YouTubeFeatureGate getInstance() {
        return instance;
    }

    private YouTubeFeatureGate() {
    }

    @Override
    public boolean computeInitialValue() {
        // True only when YoutubeLiveSettings reports donation info off and AuthSettingsManager
        // reports it on, both read through the application context.
        return !YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled() && AuthSettingsManager.getInstance(FenixRecorderApplication.getAppContext()).isDonationInfoEnabled();
    }
}
