/*
 * Lazily created singleton that reads the "sp_splash" preferences through BasePreferences and
 * exposes one integer setting, with a default of 3.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class SplashPreferences extends BasePreferences {

    private static volatile SplashPreferences instance;
    private Context appContext;

    public static SplashPreferences getInstance(Context context) {
        // Double-checked locking with the volatile field; only the first caller's context is kept,
        // turned into its application context when one is available.
        if (instance == null) {
            synchronized (SplashPreferences.class) {
                if (instance == null) {
                    instance = new SplashPreferences(context);
                }
            }
        }
        return instance;
    }

    private SplashPreferences(Context context) {
        Context app = context.getApplicationContext();
        appContext = (app != null) ? app : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return obtainPreferences(appContext, "sp_splash", true);
    }

    public int getSplashIdt() {
        return getInt("k_idt", 3);
    }
}
