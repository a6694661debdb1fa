package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/** What the rating prompt remembers: how many shares were made and whether feedback was sent. */
public class RateSettings extends PreferenceStore {
    private static volatile RateSettings instance;
    private final Context appContext;

    private RateSettings(Context context) {
        Context c = context.getApplicationContext();
        appContext = c != null ? c : context;
    }

    public static RateSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (RateSettings.class) {
                if (instance == null) {
                    instance = new RateSettings(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_rate", true);
    }

    public int getShareCount() {
        return getInt("share_count", 0);
    }

    public void setShareCount(int count) {
        putInt("share_count", count);
    }

    public boolean isFeedbackSubmitted() {
        return getBoolean("feedback_submitted", false);
    }
}
