package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When each share target (activity class name) was last used, per share type, so share lists
 * can put recently used apps first. 0 means never.
 */
public class ShareHistoryStore extends PreferenceStore {
    private static volatile ShareHistoryStore instance;
    private final Context appContext;

    private ShareHistoryStore(Context context) {
        Context c = context.getApplicationContext();
        appContext = c != null ? c : context;
    }

    public static ShareHistoryStore getInstance(Context context) {
        if (instance == null) {
            synchronized (ShareHistoryStore.class) {
                if (instance == null) {
                    instance = new ShareHistoryStore(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(appContext, "sp_share_history", true);
    }

    private static String key(String activityName, int shareType) {
        return activityName + "#" + shareType;
    }

    public long getLastShareTime(String activityName, int shareType) {
        return getLong(key(activityName, shareType), 0L);
    }

    public long getLastUsedTime(String activityName, int shareType) {
        return getLastShareTime(activityName, shareType);
    }

    public void saveShareTime(String activityName, int shareType, long time) {
        putLong(key(activityName, shareType), time);
    }

    public void recordUsage(String activityName, int shareType, long time) {
        saveShareTime(activityName, shareType, time);
    }
}
