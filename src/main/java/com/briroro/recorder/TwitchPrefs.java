/*
 * Process-wide singleton over the "sp_twitch_live" preference file, exposing typed getters and
 * setters for Twitch live settings under short keys. getInstance uses double-checked locking on a
 * volatile field, so only the first caller's context is kept. The constructor stores the
 * application context when one exists, so a passed-in activity is not retained. Every accessor
 * goes through PreferenceStore using the file that getPreferences opens.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class TwitchPrefs extends PreferenceStore {

    private static volatile TwitchPrefs instance;
    private Context appContext;

    /**
     * Later calls ignore their context argument and return the instance built from the first one.
     */
    public static TwitchPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (TwitchPrefs.class) {
                if (instance == null) {
                    instance = new TwitchPrefs(context);
                }
            }
        }

        return instance;
    }

    private TwitchPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context only when it has no application context.
        this.appContext = appContext != null ? appContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_twitch_live", true);
    }

    public String getRegion() {
        // Uses LiveResolutions' default when nothing is saved.
        return this.getString("k_lr", LiveResolutions.getDefaultResolution());
    }

    /**
     * Defaults to true. TwitchToolsDialog's audio switch reads and writes this key.
     */
    public boolean isLatencyNotifyEnabled() {
        return this.getBoolean("k_lnla", true);
    }

    public void setScreenNotifyEnabled(boolean isNeed) {
        this.putBoolean("k_lnsc", isNeed);
    }

    public boolean isScreenNotifyEnabled() {
        return this.getBoolean("k_lnsc", false);
    }

    public void setRegion(String region) {
        this.putString("k_lr", region);
    }

    public void setLiveInfoNotifyEnabled(boolean isNeed) {
        this.putBoolean("k_lnsli", isNeed);
    }

    public boolean isLiveInfoNotifyEnabled() {
        return this.getBoolean("k_lnsli", false);
    }

    public void setLatencyNotifyEnabled(boolean enable) {
        this.putBoolean("k_lnla", enable);
    }

    public void setShareLink(String link) {
        // Empty and null links are both written as null instead of an empty string.
        if (!TextUtils.isEmpty(link)) {
            this.putString("k_lsl", link);
        } else {
            this.putString("k_lsl", (String) null);
        }
    }

    public String getShareLink() {
        return this.getString("k_lsl", (String) null);
    }

    public void setCategory(String category) {
        // Same rule as setShareLink: an empty category is written as null.
        if (!TextUtils.isEmpty(category)) {
            this.putString("k_lcateg", category);
        } else {
            this.putString("k_lcateg", (String) null);
        }
    }

    public String getCategory() {
        return this.getString("k_lcateg", (String) null);
    }

    public void setCcsToken(String ccs) {
        this.putString("k_lccsstkn", ccs);
    }

    public String getCcsToken() {
        // Unset reads as an empty string, not null.
        return this.getString("k_lccsstkn", "");
    }

    public void setCheckInterval(long time) {
        this.putLong("k_lci", time);
    }

    public long getCheckInterval() {
        // Unset reads as 10; the unit is whatever callers pass to setCheckInterval.
        return this.getLong("k_lci", 10L);
    }

    public void setCustomLiveInfo(String info) {
        this.putString("k_clit", info);
    }

    public String getCustomLiveInfo() {
        return this.getString("k_clit", "");
    }

    public void setCameraPromptPending(boolean pending) {
        this.putBoolean("k_lcfp", pending);
    }

    public boolean isCameraPromptPending() {
        // Defaults to true, so a fresh install reports the camera prompt as pending until
        // something clears it.
        return this.getBoolean("k_lcfp", true);
    }
}
