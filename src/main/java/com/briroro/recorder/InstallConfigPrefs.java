/*
 * Lazily created singleton over the "InstallConfig" preference file, holding the placement record
 * string; getPrefs supplies that file to PreferenceStore.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallConfigPrefs extends PreferenceStore {

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile InstallConfigPrefs instance;

    private Context appContext;

    public static InstallConfigPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (InstallConfigPrefs.class) {
                if (instance == null) {
                    instance = new InstallConfigPrefs(context);
                }
            }
        }

        return instance;
    }

    private InstallConfigPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        // Holds the application context when one is available, so the singleton doesn't keep an
        // activity alive.
        this.appContext = appContext != null ? appContext : context;
    }

    @Override
    protected SharedPreferences getPrefs() {
        return openPrefs(appContext, "InstallConfig", true);
    }

    public String getPlacement() {
        // Returns an empty string when nothing has been stored.
        return getString("k_install_placement", "");
    }

    public void setPlacement(String v) {
        putString("k_install_placement", v);
    }
}
