package com.briroro.recorder;

public class DonationModeFlag extends ObservableFlag {

    /**
     * Created eagerly at class load, so computeInitialValue reads the settings at that moment.
     */
    private static volatile DonationModeFlag instance = new DonationModeFlag();

    public static DonationModeFlag getInstance() {
        return instance;
    }

    private DonationModeFlag() {

    }

    /**
     * True when the donation rank is off in the live settings but on in the auth settings.
     * @return initial value.
     */
    @Override
    public boolean computeInitialValue() {
        return !YoutubeLiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isDonationRankEnabled()
                && AuthSettingsManager.getInstance(FenixRecorderApplication.getAppContext()).isDonationRankEnabled();
    }
}
