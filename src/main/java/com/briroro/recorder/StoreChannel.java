package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store channel this copy came from: whether it was installed by the app store, the channel
 * code kept for the debug screen (0 not decided, 1 overseas, 2 domestic) and the mark that the
 * flavor was reported once.
 */
public class StoreChannel {
    public static final StoreChannel instance = new StoreChannel();
    public static final StoreChannel lock = instance;

    private static final String STORE_INSTALLER = "com.android.vending";
    private ChannelPrefs prefs;

    public synchronized ChannelPrefs getInstance(Context context) {
        if (prefs == null) {
            prefs = new ChannelPrefs(context.getApplicationContext());
        }
        return prefs;
    }

    public ChannelPrefs getLock(Context context) {
        return getInstance(context);
    }

    @SuppressWarnings("deprecation")
    public static boolean isStoreChannel(Context context) {
        try {
            return STORE_INSTALLER.equals(context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static class ChannelPrefs extends PreferenceStore {
        private final Context context;

        ChannelPrefs(Context context) {
            this.context = context;
        }

        @Override
        protected SharedPreferences getSharedPreferences() {
            return openPreferences(context, "sp_store_channel", true);
        }

        public int getChannel() {
            return getInt("channel", 0);
        }

        public void setChannel(int channel) {
            putInt("channel", channel);
        }

        public boolean isReported() {
            return getBoolean("flavor_reported", false);
        }

        public void markReported() {
            putBoolean("flavor_reported", true);
        }
    }
}
