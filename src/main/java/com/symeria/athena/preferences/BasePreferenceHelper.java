/*
 * Typed get and put wrappers over one SharedPreferences file per subclass, named by
 * getAppPreferenceName(). Each call looks the file up again. Each write commits through apply(),
 * so the new value can be read at once from memory while the disk write runs in the background.
 */
package com.symeria.athena.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the private SharedPreferences file that the subclass names. Unset ints and longs
 * read as -1, strings as null and booleans as false.
 */
public abstract class BasePreferenceHelper {

    protected abstract String getAppPreferenceName();

    private SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        return context.getSharedPreferences(getAppPreferenceName(), Context.MODE_PRIVATE);
    }

    protected void putLongPref(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    protected long getLongPref(Context context, String key) {
        // -1 is the unset default, so a stored -1 can't be told apart from a missing key.
        return getPreferences(context).getLong(key, -1);
    }

    protected void putIntegerPref(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    protected int getIntegerPref(Context context, String key) {
        return getPreferences(context).getInt(key, -1);
    }

    protected void putStringPref(Context context, String key, String value) {
        // A null value removes the key, so getStringPref() then returns null.
        getPreferences(context).edit().putString(key, value).apply();
    }

    protected String getStringPref(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    protected void putBooleanPref(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    protected boolean getBooleanPref(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    protected void clearPrefs(Context context) {
        // Empties only this subclass's file; other helpers' files are untouched.
        getPreferences(context).edit().clear().apply();
    }
}
