/*
 * Singleton store for theme settings in the sp_theme preferences: the current theme name and JSON,
 * badge flags, notification style and background angles, the custom path and the theme version.
 * themeReady, themeCustomized and notiStyleUpdated are static fields kept only in memory, so they
 * reset when the process restarts.
 */
package com.briroro.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class ThemePrefs extends PreferenceStore {
    @SuppressLint("StaticFieldLeak")
    private static volatile ThemePrefs instance;
    private static boolean themeReady;
    private static boolean themeCustomized;
    private static boolean notiStyleUpdated;

    @Override
    protected SharedPreferences getPrefs() {
        return getSharedPrefs(context ,"sp_theme",true);
    }


    /**
     * The first caller's context fixes the instance; contexts passed later are ignored.
     */
    public static ThemePrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (ThemePrefs.class) {
                if (instance == null) {
                    instance = new ThemePrefs(context);
                }
            }
        }
        return instance;
    }

    private Context context;

    private ThemePrefs(Context context) {
        Context appCtx = context.getApplicationContext();
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold an Activity.
        this.context = (appCtx != null ? appCtx : context);
    }

    public String getThemeName() {
        // Defaults to the built-in theme id, so a fresh install uses that theme.
        return getString("k_theme","OFFICAL_ORANGE");
    }

    public void setThemeName(String themeName) {

        putString("k_theme", themeName);
    }

    public void setThemeJson(String json) {

        putString("k_theme_json", json);
    }


    public void setRedPointShown(boolean show) {
        putBoolean("k_theme_red_point", show);
    }

    public boolean isRedPointShown() {
        return getBoolean("k_theme_red_point", false);
    }
    public void setNewMarkShown(String id, boolean shown) {
        // The id is appended directly; for example, id abc gives the key k_theme_new_markabc.
        putBoolean("k_theme_new_mark" +id, shown);
    }

    public boolean isNewMarkShown(String id) {
        return getBoolean("k_theme_new_mark"+id,false);
    }



    public void setCustomPath(String path) {
        putString("theme_custom_path", path);
    }



    public void setThemeReady(boolean ready) {
        themeReady = ready;
    }

    public void setThemeCustomized(boolean customized) {
        themeCustomized = customized;
    }

    public boolean isThemeCustomized() {
        return themeCustomized;
    }

public void setNotiStyle(int style){
      putInt("theme_noti_style",style);
}
    public void setNewNotiStyle(int style){
        // Uses a key separate from theme_noti_style.
        putInt("theme_is_new_noti_style",style);
    }
public void resetNotiStyle(){
    // Writes the same key as setNotiStyle, setting it back to 0.
    putInt("theme_noti_style",0);
}
/**
 * Each angle getter defaults to 0 when unset.
 */
public int getNotiTopBgAngle(){
    return getInt("theme_noti_top_bg_angle",0);
}
public void setNotiTopBgAngle(int angle){
    putInt("theme_noti_top_bg_angle",angle);
}
public int getNotiBottomBgAngle(){
    return getInt("theme_noti_bottom_bg_angle",0);
}
public void setNotiBottomBgAngle(int angle){
        putInt("theme_noti_bottom_bg_angle",angle);
    }
public int getNotiBtnBgAngle(){
        return getInt("theme_noti_btn_bg_angle",0);
    }
public void setNotiBtnBgAngle(int angle){
        putInt("theme_noti_btn_bg_angle",angle);
    }
public int getNotiBgAngle(){
    return getInt("theme_noti_bg_angle",0);
    }
public void setNotiBgAngle(int angle){
    putInt("theme_noti_bg_angle",angle);
    }
public void markNotiStyleUpdated(){
    notiStyleUpdated=true;
    }


    public void setThemeVersion(int themeVersion) {
        putInt("k_theme_version", themeVersion);
    }

    public int getThemeVersion(){
        // Defaults to 1 when unset.
        return getInt("k_theme_version",1);
    }



}
