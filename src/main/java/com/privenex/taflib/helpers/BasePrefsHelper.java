/*
 * Base for preference helpers that store values in one private SharedPreferences file named by the
 * subclass. The file is opened once in the constructor, and all getters and setters go through
 * that object.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single-process preferences kept in the SharedPreferences file the subclass names.
 */
public abstract class BasePrefsHelper {
    protected Context mContext;
    private SharedPreferences mPrefs;

    public BasePrefsHelper(Context context) {
        // Keeps the application context, so a helper built from an activity does not keep that
        // activity alive.
        mContext = context.getApplicationContext();
        // Runs from the base constructor before the subclass's fields are set, so
        // getSharedPreferencesName must not depend on them.
        mPrefs = mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    protected abstract String getSharedPreferencesName();

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after the put already sees the new value.
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }
}
