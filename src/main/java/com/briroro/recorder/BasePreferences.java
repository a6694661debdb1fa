package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the app's preference stores: a subclass names its SharedPreferences file in
 * getPreferences(), and reads and writes typed values through these helpers.
 */
public abstract class BasePreferences {

    protected abstract SharedPreferences getPreferences();

    /** Opens the named file; multiProcess re-reads it from disk on each open. */
    @SuppressWarnings("deprecation")
    protected SharedPreferences openPreferences(Context context, String name, boolean multiProcess) {
        int mode = multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return context.getSharedPreferences(name, mode);
    }

    protected SharedPreferences getSharedPreferences(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected SharedPreferences getPreferences(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected SharedPreferences obtainPreferences(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    protected void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    protected void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    protected int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    protected void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    protected long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    protected void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    protected float getFloat(String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    protected void putFloat(String key, float value) {
        getPreferences().edit().putFloat(key, value).apply();
    }

    protected String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    protected void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    protected void saveString(String key, String value) {
        putString(key, value);
    }

    protected boolean contains(String key) {
        return getPreferences().contains(key);
    }

    protected void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    protected void clear() {
        getPreferences().edit().clear().apply();
    }
}
