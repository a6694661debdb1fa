/*
 * Process-wide store for live settings in the sp_com_live preferences file: the saved x and y
 * positions and a UDP flag. One instance is built lazily and reused, reading and writing through
 * the BasePreferences helpers.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class LiveConfig extends BasePreferences {
    private static final String K_POINT_A = "k_position_x";
    private static final String K_POINT_B = "k_position_y";
    private static final String K_UDP = "k_udp";
    private static final String PREFS_NAME = "sp_com_live";
    /**
     * Volatile together with the double null check in getInstance, so that only one instance is
     * created even when threads race.
     */
    private static volatile LiveConfig instance;
    private Context appContext;

    public static LiveConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (LiveConfig.class) {
                if (instance == null) {
                    instance = new LiveConfig(context);
                }
            }
        }
        return instance;
    }

    private LiveConfig(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Keeps the application context when one is available, falling back to the given context
        // otherwise.
        appContext = applicationContext != null ? applicationContext : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, PREFS_NAME, true);
    }

    public void setPositionX(int x) {
        putInt(K_POINT_A, x);
    }

    public void setPositionY(int y) {
        putInt(K_POINT_B, y);
    }

    public int getPositionX() {
        // Returns -1 when no x position has been stored yet; getPositionY does the same for y.
        return getInt(K_POINT_A, -1);
    }

    public int getPositionY() {
        return getInt(K_POINT_B, -1);
    }

    public boolean isUdpEnabled() {
        // Until a value is stored, the default is true only when no file exists at the pause image
        // path.
        return getBoolean(K_UDP, !isLocalFileExists());
    }

    public void setUdpEnabled(boolean enabled) {
        putBoolean(K_UDP, enabled);
    }

    private static boolean isLocalFileExists() {
        String pauseImage = StoragePaths.pauseImage.getPath();
        if (pauseImage == null) {
            return false;
        }
        return new File(pauseImage).exists();
    }
}
