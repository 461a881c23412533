/*
 * Reads and writes the signed-in user's WordPress id, login name and role, plus a setup-done flag,
 * through the get and put helpers of BasePreferenceHelper under a preference name of its own. Each
 * with() call makes a new helper bound to the given context. The setters of id, name and role
 * return the helper, so a caller can chain them and end the chain with setInitialSetupDone, as
 * Fixtures.signIn does.
 */
package com.symeria.wp_api_v2_client_android.util;

import android.content.Context;

import com.symeria.athena.preferences.BasePreferenceHelper;

/**
 * The WordPress account of the app's user: id (-1 when unknown), login name, role, and whether
 * the first setup is done.
 */
public class WordpressPreferenceHelper extends BasePreferenceHelper {

    /**
     * Keys of the four stored values; resetUserState calls clearPrefs instead of removing them one
     * key at a time.
     */
    private static final String PREF_USER_ID = "pref.wp_user_id";
    private static final String PREF_USERNAME = "pref.wp_username";
    private static final String PREF_ROLE = "pref.wp_role";
    private static final String PREF_SETUP_DONE = "pref.wp_setup_done";

    private Context appContext;

    public static WordpressPreferenceHelper with(Context context) {
        return new WordpressPreferenceHelper(context);
    }

    private WordpressPreferenceHelper(Context context) {
        appContext = context;
    }

    @Override
    protected String getAppPreferenceName() {
        return "wordpress.prefs";
    }

    public long getWordPressUserId() {
        return getLongPref(appContext, PREF_USER_ID);
    }

    public WordpressPreferenceHelper setWordPressUserId(long id) {
        putLongPref(appContext, PREF_USER_ID, id);
        return this;
    }

    public String getWordPressUsername() {
        return getStringPref(appContext, PREF_USERNAME);
    }

    public WordpressPreferenceHelper setWordPressUsername(String username) {
        putStringPref(appContext, PREF_USERNAME, username);
        return this;
    }

    public String getWordPressRole() {
        return getStringPref(appContext, PREF_ROLE);
    }

    public WordpressPreferenceHelper setWordPressRole(String role) {
        putStringPref(appContext, PREF_ROLE, role);
        return this;
    }

    public boolean isInitialSetupDone() {
        return getBooleanPref(appContext, PREF_SETUP_DONE);
    }

    /**
     * Returns void, so it can only end a chain of the setters above.
     */
    public void setInitialSetupDone(boolean done) {
        putBooleanPref(appContext, PREF_SETUP_DONE, done);
    }

    public void resetUserState() {
        clearPrefs(appContext);
    }
}
