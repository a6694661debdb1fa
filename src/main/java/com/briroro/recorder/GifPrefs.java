/*
 * Stores GIF settings and the floating button position in the "sp_gif" preferences as a lazily
 * created singleton. Nothing is cached, so every getter reads storage. Defaults are delay 160,
 * quality 20 and frame count 8. Frame count can only be read here, never written.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class GifPrefs extends PreferenceStore {
    private static volatile GifPrefs instance;
    private Context context;

    public static GifPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (GifPrefs.class) {
                if (instance == null) {
                    instance = new GifPrefs(context);
                }
            }
        }
        return instance;
    }

    private GifPrefs(Context context) {
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return openPreferences(context, "sp_gif", true);
    }

    public boolean isEnabled() {
        return getBoolean("enable", false);
    }

    public void setEnabled(boolean enabled) {
        putBoolean("enable", enabled);
    }

    public void setDelay(int delay){
        putInt("gif_delay",delay);
    }

    public int getDelay(){
        return getInt("gif_delay",160);
    }

    public void setQuality(int quality){
        putInt("gif_quality",quality);
    }

    public int getQuality(){
        return getInt("gif_quality", 20);
    }

    public int getFrameCount(){
        return getInt("gif_frame" , 8);
    }

    public void setPositionX(int x) {
        putInt("position_x", x);
    }

    public void setPositionY(int y) {
        putInt("position_y", y);
    }

    /**
     * -1 means no position has been saved, since the default is returned until setPositionX is
     * called.
     */
    public int getPositionX() {
        return getInt("position_x", -1);
    }

    public int getPositionY() {
        return getInt("position_y", -1);
    }

}
