/*
 * Stores two independent watermark configurations, left and right, in one shared-preferences file
 * through the PreferenceStore helpers. Each side has an enabled flag and an item list serialized
 * to JSON by ItemInfoJson. One instance is shared process-wide.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class WatermarkPreferences extends PreferenceStore {
    private Context appContext;

    private static volatile WatermarkPreferences instance;

    /**
     * Double-checked locking on the volatile field creates the instance once. The context matters
     * only on the first call; later ones are ignored.
     */
    public static WatermarkPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (WatermarkPreferences.class) {
                if (instance == null) {
                    instance = new WatermarkPreferences(context);
                }
            }
        }
        return instance;
    }

    private WatermarkPreferences(Context context) {
        Context app = context.getApplicationContext();
        // Holds the application context when one exists, falling back to the given context
        // otherwise.
        this.appContext = app == null ? context : app;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_water_mark", true);
    }

    private static final String k_rwme = "k_rwme";

    /**
     * save enable
     */
    public void setRightWatermarkEnabled(boolean enabled) {
        putBoolean(k_rwme, enabled);
    }

    /**
     * 当前是否启用了右侧水印
     */
    public boolean isRightWatermarkEnabled() {
        return getBoolean(k_rwme, false);
    }


    private static final String k_lwme = "k_lwme";

    public void setLeftWatermarkEnabled(boolean enabled) {
        putBoolean(k_lwme, enabled);
    }


    public boolean isLeftWatermarkEnabled(){
        return getBoolean(k_lwme,false);
    }

    private static final String k_rwd = "k_rwd";

    /**
     * 获取右侧水印配置
     */
    public List<BaseItemInfo> getRightWatermarkItems() {
        //没有启动右侧水印直接返回空
        if (!isRightWatermarkEnabled()) {
            return new ArrayList<>();
        }
        // A missing key defaults to "[]", which parses to an empty list.
        return ItemInfoJson.parseItems(getString(k_rwd, "[]"));
    }

    public void setRightWatermarkItems(List<BaseItemInfo> items) {
        // Saved regardless of the enabled flag, so items survive turning the side off and on
        // again.
        putString(k_rwd, ItemInfoJson.serializeItems(items));
    }

    private static final String k_lwd = "k_lwd";

    /**
     * 获取左侧水印配置
     */
    public List<BaseItemInfo> getLeftWatermarkItems() {
        // As on the right side, a disabled side yields an empty list without reading the stored
        // items.
        if (!isLeftWatermarkEnabled()) {
            return new ArrayList<>();
        }
        return ItemInfoJson.parseItems(getString(k_lwd, "[]"));
    }

    public void setLeftWatermarkItems(List<BaseItemInfo> items) {
        putString(k_lwd, ItemInfoJson.serializeItems(items));
    }


}
