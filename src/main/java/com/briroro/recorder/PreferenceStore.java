package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Base of the app's preference classes: a subclass names its SharedPreferences file by overriding
 * one of getSharedPreferences(), getPreferences() or getPrefs(), and reads and writes typed values.
 */
public abstract class PreferenceStore {

    /** Opens a preference file; multiProcess asks for a file that other processes see. */
    @SuppressWarnings("deprecation")
    protected SharedPreferences openPreferences(Context context, String name, boolean multiProcess) {
        return context.getSharedPreferences(name,
                multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    protected SharedPreferences obtainPreferences(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected SharedPreferences openPrefs(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected SharedPreferences getSharedPrefs(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected SharedPreferences getSharedPreferences(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    protected SharedPreferences getPreferences(Context context, String name, boolean multiProcess) {
        return openPreferences(context, name, multiProcess);
    }

    /** The file this store works on; subclasses override this or one of the two below. */
    protected SharedPreferences getSharedPreferences() {
        return getPreferences();
    }

    protected SharedPreferences getPreferences() {
        return getPrefs();
    }

    protected SharedPreferences getPrefs() {
        throw new IllegalStateException(getClass().getName() + " names no preference file");
    }

    private SharedPreferences.Editor edit() {
        return getSharedPreferences().edit();
    }

    public boolean contains(String key) {
        return getSharedPreferences().contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return getSharedPreferences().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return getSharedPreferences().getLong(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        return getSharedPreferences().getFloat(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return getSharedPreferences().getStringSet(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value) {
        edit().putFloat(key, value).apply();
    }

    public void putString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public void saveInt(String key, int value) {
        putInt(key, value);
    }

    public void saveString(String key, String value) {
        edit().putString(key, value).apply();
    }

    public void remove(String key) {
        edit().remove(key).apply();
    }

    public void clear() {
        edit().clear().apply();
    }
}
