package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Screenshot settings stored in the "sp_sshot" preference file.
 */
public class ScreenshotPrefs extends BasePreferences {

    private final String keyEnabled = "enable";
    private final String keyPositionX = "position_x";
    private final String keyPositionY = "position_y";

    private Context context;

    private static volatile ScreenshotPrefs instance;

    /**
     * To obtain the instance of this class, the context can be at any level
     * with the Application.
     *
     * @param c the {@code Context} used to construct the instance
     * @return the singleton
     */
    public static ScreenshotPrefs getInstance(Context c) {
        // Double-checked creation: the first caller's context builds the instance, and contexts
        // passed later are ignored.
        if (instance == null) {
            synchronized (ScreenshotPrefs.class) {
                if (instance == null) {
                    instance = new ScreenshotPrefs(c);
                }
            }
        }
        return instance;
    }

    private ScreenshotPrefs(Context context) {
        super();

        Context ctx = context.getApplicationContext();
        // Falls back to the passed context if the application context is null.
        this.context = ctx != null ? ctx : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return obtainPreferences(context, "sp_sshot", true);
    }

    public boolean isEnabled() {
        // disabled as default
        return getBoolean(keyEnabled, false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean(keyEnabled, enabled);
    }

    public void setPositionX(int x) {
        putInt(keyPositionX, x);
    }

    public void setPositionY(int y) {
        putInt(keyPositionY, y);
    }

    public int getPositionX() {
        // -1 means no position has been saved yet; callers must treat it as unset.
        return getInt(keyPositionX, -1);
    }

    public int getPositionY() {
        return getInt(keyPositionY, -1);
    }

}
