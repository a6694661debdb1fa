/*
 * Keeps RTMP live settings in the preference file "sp_rtmp_live", reading and writing through the
 * typed getters and setters of BasePreferences. One instance is created on first request and kept
 * for the life of the process; each getter supplies its own default when its key is unset.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class RtmpPreferences extends BasePreferences {

    private static volatile RtmpPreferences instance;

    private Context appContext;

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used to
     * build the instance.
     */
    public static RtmpPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (RtmpPreferences.class) {
                if (instance == null) {
                    instance = new RtmpPreferences(context);
                }
            }
        }
        return instance;
    }

    private RtmpPreferences(Context context) {
        // Holds the application context so the long-lived instance does not keep the caller's
        // context alive, falling back to the given context when getApplicationContext returns
        // null.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            this.appContext = appContext;
        } else {
            this.appContext = context;
        }
    }

    @Override
    protected SharedPreferences getPreferences() {
        return getPreferences(appContext, "sp_rtmp_live", true);
    }

    public boolean isCameraOff() {
        return getBoolean("k_ccl", false);
    }

    public void setCameraOff(boolean cameraOff) {
        putBoolean("k_ccl", cameraOff);
    }

    public String getLiveResolution() {
        // An unset resolution reads as "720p" from defaultResolution.
        return getString("k_lr", defaultResolution());
    }

    public void setLiveResolution(String option) {
        putString("k_lr", option);
    }

    public boolean isLiveAudioEnabled() {
        // Audio defaults to enabled, so LiveToolsDialog's audio switch starts checked on first
        // use.
        return getBoolean("k_lnla", true);
    }

    public void setLiveAudioEnabled(boolean enabled) {
        putBoolean("k_lnla", enabled);
    }

    public void markFacebookSettingShown() {
        putBoolean("k_fb_lso", true);
    }

    public boolean isFacebookSettingShown() {
        return getBoolean("k_fb_lso", false);
    }

    private String defaultResolution() {
        return "720p";
    }
}
