/*
 * Records when an update check last ran and which app version was last seen, in a preference file
 * named app.updates. getInstance returns a new helper on every call, and the state lives only in
 * the preferences.
 */
package com.symeria.mojocorelib.util;

import android.content.Context;

import com.symeria.athena.preferences.BasePreferenceHelper;

public class UpdatesPreferenceHelper extends BasePreferenceHelper {

    public static final String PREFS_FILE = "app.updates";
    public static final String PREF_LAST_CHECK = "last.update.check";
    public static final String PREF_LAST_APP_VERSION = "last.app_version";

    private Context appContext;

    public static UpdatesPreferenceHelper getInstance(Context context) {
        return new UpdatesPreferenceHelper(context);
    }

    private UpdatesPreferenceHelper(Context context) {
        appContext = context;
    }

    @Override
    protected String getAppPreferenceName() {
        return PREFS_FILE;
    }

    /**
     * Stores the current wall-clock time in milliseconds since the epoch; getLastUpdateCheck
     * returns it so it can be compared with a later currentTimeMillis.
     */
    public void setLastUpdateCheck() {
        putLongPref(appContext, PREF_LAST_CHECK, System.currentTimeMillis());
    }

    public long getLastUpdateCheck() {
        return getLongPref(appContext, PREF_LAST_CHECK);
    }

    /**
     * The version is stored as an int and read back by getLastAppVersion under the same key.
     */
    public void setLastAppVersion(int version) {
        putIntegerPref(appContext, PREF_LAST_APP_VERSION, version);
    }

    public int getLastAppVersion() {
        return getIntegerPref(appContext, PREF_LAST_APP_VERSION);
    }
}
