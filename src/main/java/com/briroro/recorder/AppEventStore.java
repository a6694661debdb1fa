package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * Details attached to a saved file (the app that was on screen: class, package, name), kept under
 * a key prefix plus the file's path, and carried along when the file is copied, renamed or joined.
 */
public final class AppEventStore {
    private static volatile AppEventStore instance;
    private final SharedPreferences prefs;

    private AppEventStore(Context context) {
        Context app = context.getApplicationContext();
        prefs = (app != null ? app : context).getSharedPreferences("sp_attach", Context.MODE_PRIVATE);
    }

    public static AppEventStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AppEventStore.class) {
                if (instance == null) {
                    instance = new AppEventStore(context);
                }
            }
        }
        return instance;
    }

    public void put(String path, String prefix, String value) {
        prefs.edit().putString(prefix + path, value).apply();
    }

    public String getString(String path, String prefix, String def) {
        return prefs.getString(prefix + path, def);
    }

    public void remove(String path, String prefix) {
        prefs.edit().remove(prefix + path).apply();
    }

    public void removeValue(String path, String prefix) {
        remove(path, prefix);
    }

    /** Copies the detail from one file's path to another's; nothing when the source has none. */
    public void copyAttachInfo(String from, String to, String prefix) {
        String value = getString(from, prefix, null);
        if (value != null) {
            put(to, prefix, value);
        }
    }

    public void saveAttachment(String from, String to, String prefix) {
        copyAttachInfo(from, to, prefix);
    }

    /** The detail moves to the new path (a rename). */
    public void moveValue(String from, String to, String prefix) {
        copyAttachInfo(from, to, prefix);
        remove(from, prefix);
    }

    /** A file made from several: it takes the first source's detail that exists. */
    public void copyAttributes(List<String> from, String to, String prefix) {
        for (String path : from) {
            String value = getString(path, prefix, null);
            if (value != null) {
                put(to, prefix, value);
                return;
            }
        }
    }
}
