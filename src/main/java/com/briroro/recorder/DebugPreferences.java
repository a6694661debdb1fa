/*
 * Process-wide store for a single debug string, kept under key "k_no" in the "sp_debug" preference
 * file. getInstance lazily creates the one instance with double-checked locking, and all reads and
 * writes go through the PreferenceStore helpers.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugPreferences extends PreferenceStore {
    private static volatile DebugPreferences instance = null;

    private Context appContext;

    /**
     * The first caller's context builds the instance, and contexts passed later are ignored.
     */
    public static DebugPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (DebugPreferences.class) {
                if (instance == null) {
                    instance = new DebugPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context so the singleton does not hold on to the caller's context, and
     * falls back to the given context if that is null.
     */
    private DebugPreferences(Context context) {
        Context temp = context.getApplicationContext();
        appContext = temp != null ? temp : context;
    }

    @Override
    protected SharedPreferences getSharedPreferences() {
        return openPreferences(appContext, "sp_debug", true);
    }

    public void setNumber(String no) {
        putString("k_no", no);
    }

    /**
     * Returns null until a number has been stored.
     */
    public String getNumber() {
        return getString("k_no", (String) null);
    }
}
