/*
 * Holds one-off UI hint flags for the video editor in the "sp_video_edit_config" preferences file,
 * each with a getter and setter over an inherited boolean store. One instance is shared through
 * getInstance, created on the first call. Most flags default to true, so a hint counts as not yet
 * shown until a setter stores false.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences for video edit config.
 */
public class VideoEditConfigStore extends BasePreferences {
    private Context appContext;
    private static volatile VideoEditConfigStore instance;

    /**
     * Double-checked locking on a volatile field creates the instance once; the context passed on
     * later calls is ignored.
     */
    public static VideoEditConfigStore getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoEditConfigStore.class) {
                if (instance == null) {
                    instance = new VideoEditConfigStore(context);
                }
            }
        }
        return instance;
    }

    private VideoEditConfigStore(Context context) {
        // The application context is kept when available so the shared instance does not hold on
        // to an activity.
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return getSharedPreferences(appContext, "sp_video_edit_config", true);
    }

    /**
     * 字幕功能第一次展示
     */
    public boolean isCaptionFirstShown() {
        // Defaults to true, so a fresh install reports the hint as not yet shown until the setter
        // stores false.
        return getBoolean("k_dd_cptn_frst_shwn", true);
    }

    public void setCaptionFirstShown(boolean first) {
        putBoolean("k_dd_cptn_frst_shwn", first);
    }

    public boolean isCaptionTimeFirstShown() {
        return getBoolean("k_dd_cptn_frst_shwn_cptn_tm", true);
    }

    public void setCaptionTimeFirstShown(boolean first) {
        putBoolean("k_dd_cptn_frst_shwn_cptn_tm", first);
    }

    /**
     * 多编片段选择拖动提示是否开启
     */
    public boolean isMsbeEnabled() {
        // Unlike most flags here, this one defaults to false.
        return getBoolean("k_msbe", false);
    }

    public void setMsbeEnabled(boolean msbe) {
        putBoolean("k_msbe", msbe);
    }

    /**
     * 多编音乐编辑模块，是否显示放大缩小的气泡提示框
     */
    public boolean isMusicZoomBubbleShown() {
        return getBoolean("k_mrg_msc_zmng_bbbl", true);
    }

    public void setMusicZoomBubbleShown(boolean shown) {
        putBoolean("k_mrg_msc_zmng_bbbl", shown);
    }

    /**
     * 多编音乐编辑模块，是否显示滑动的气泡提示框
     */
    public boolean isMusicSlideBubbleShown() {
        return getBoolean("k_mrg_msc_sld_bbbl", true);
    }

    public void setMusicSlideBubbleShown(boolean shown) {
        putBoolean("k_mrg_msc_sld_bbbl", shown);
    }

    /**
     * 多编画布背景比例提示是否生效
     */
    public boolean isBackgroundAspectPromptShown() {
        return getBoolean("k_mrg_bg_spct_sm_s_cnvs_prmpt", true);
    }

    public void setBackgroundAspectPromptShown(boolean shown) {
        putBoolean("k_mrg_bg_spct_sm_s_cnvs_prmpt", shown);
    }

    /**
     * Also defaults to false, so it reads false until the setter stores true.
     */
    public boolean isSplitBubbleShown() {
        return getBoolean("k_mrg_splt_bbbl", false);
    }

    public void setSplitBubbleShown(boolean shown) {
        putBoolean("k_mrg_splt_bbbl", shown);
    }
}
