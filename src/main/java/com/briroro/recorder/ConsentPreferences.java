/*
 * Stores two consent flags, uap and uauep, as booleans in the private consent_config preferences,
 * which are opened lazily once per process.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentPreferences {
    /**
     * Volatile together with the locked second null check, so the preferences are created once
     * even when threads race on first use.
     */
    private static volatile SharedPreferences prefs;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            synchronized (ConsentPreferences.class) {
                if (prefs == null) {
                    // The application context is used so the static field holds no activity.
                    prefs = context.getApplicationContext().getSharedPreferences("consent_config", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public static void setUapConsent(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("uap", value).apply();
    }

    public static boolean getUapConsent(Context context) {
        return getPrefs(context).getBoolean("uap", false);
    }

    public static void setUauepConsent(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("uauep", value).apply();
    }

    public static boolean getUauepConsent(Context context) {
        // Unlike uap, uauep reads as true when it was never set.
        return getPrefs(context).getBoolean("uauep", true);
    }
}
