/*
 * Process-wide store for three on/off settings kept in the "sp_setting" preference file under the
 * keys "k_wpdt", "k_npdt" and "k_cvln". Each reads as false until written. getInstance lazily
 * builds the single instance with double-checked locking on a volatile field, and reads and writes
 * go through the PreferenceStore helpers using the application context.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingPreferences extends PreferenceStore {
    private static volatile SettingPreferences instance = null;

    private Context appContext;

    /**
     * The first caller's context decides which context is stored; later arguments are ignored.
     */
    public static SettingPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (SettingPreferences.class) {
                if (instance == null) {
                    instance = new SettingPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Prefers the application context, so the singleton does not keep the caller's context alive.
     */
    private SettingPreferences(Context context) {
        Context temp = context.getApplicationContext();
        appContext = temp != null ? temp : context;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return openPreferences(appContext, "sp_setting", true);
    }

    public boolean isWpdtEnabled() {
        return getBoolean("k_wpdt", false);
    }

    public void setWpdtEnabled(boolean enabled) {
        putBoolean("k_wpdt", enabled);
    }

    public boolean isNpdtEnabled() {
        return getBoolean("k_npdt", false);
    }

    public void setNpdtEnabled(boolean enabled) {
        putBoolean("k_npdt", enabled);
    }

    public boolean isCvlnEnabled() {
        return getBoolean("k_cvln", false);
    }

    public void setCvlnEnabled(boolean enabled) {
        putBoolean("k_cvln", enabled);
    }
}
