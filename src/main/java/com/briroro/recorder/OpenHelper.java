package com.briroro.recorder;

import android.content.Context;

/**
 * Opens a database by name and reports its creation, version changes and corruption to a callback.
 */
public interface OpenHelper {
    void setWriteAheadLoggingEnabled(boolean enabled);

    Database getDatabase();

    abstract class OpenHelperCallback {
        public final int version;

        public OpenHelperCallback(int version) {
            this.version = version;
        }

        public abstract void onConfigure(Database db);

        public abstract void onCreate(Database db);

        public abstract void onUpgrade(Database db, int oldVersion, int newVersion);

        public abstract void onDowngrade(Database db, int oldVersion, int newVersion);

        public abstract void onOpen(Database db);

        public abstract void onCorruption(Database db);
    }

    class PlayerConfig {
        public final Context context;
        public final String name;
        public final OpenHelperCallback callback;

        public PlayerConfig(Context context, String name, OpenHelperCallback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }
    }

    interface PlayerFactoryInterface {
        OpenHelper create(PlayerConfig config);
    }
}
