/*
 * Lazily created singleton over the "sp_tools_new" preferences. It answers whether the tools page
 * has "new" marks and passes mark clearing on to other preference classes. hasNewTools needs both
 * a stored flag, true until dismissNewTools, and a per-tool flag. Every per-tool check shown
 * returns false, so hasNewTools also returns false.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class ToolsNewMarkPrefs extends BasePreferences {

    private Context appContext;
    private static volatile ToolsNewMarkPrefs instance;

    /**
     * Double-checked locking on the volatile field; the context from the first call is the one
     * kept.
     */
    public static ToolsNewMarkPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (ToolsNewMarkPrefs.class) {
                if (instance == null) {
                    instance = new ToolsNewMarkPrefs(context);
                }
            }
        }
        return instance;
    }

    private ToolsNewMarkPrefs(Context context) {
        Context c = context.getApplicationContext();
        // Keeps the application context, falling back to the given context when that is null.
        appContext = (c != null) ? c : context;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_tools_new", true);
    }

    public boolean hasNewTools() {
        return getBoolean("k_stnrd_v214", true) && anyNewToolFlag();
    }

    public void dismissNewTools() {
        putBoolean("k_stnrd_v214", false);
    }

    private boolean anyNewToolFlag() {
        return hasEditVideoNew() || hasWifiTransferNew() || hasPictureToolNew();
    }

    public void clearVideoEditMark() {
        VideoEditPrefs.getInstance(appContext).clearNewFeatureBadge();
    }

    public void clearCompressMark() {
        VideoCompressPrefs.getInstance().resetTip();
    }

    public boolean hasEditVideoNew() {
        return false;
    }

    public boolean hasWifiTransferNew() {
        return false;
    }

    public boolean hasPictureToolNew() {
        return false;
    }
}
