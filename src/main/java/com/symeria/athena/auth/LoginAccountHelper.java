/*
 * Keeps the signed-in social account's profile in its own SharedPreferences file through the base
 * helper's typed reads and writes. Every getter and setter goes to storage at once, so separate
 * helpers made by with() always see the same values. Setters return the helper so several fields
 * can be written in one chained call, and resetUserState() empties the whole file.
 */
package com.symeria.athena.auth;

import android.content.Context;

import com.symeria.athena.preferences.BasePreferenceHelper;

/**
 * The account of the social login (Facebook or Google) that the user signed in with. A null user
 * id means nobody is signed in.
 */
public class LoginAccountHelper extends BasePreferenceHelper {

    /**
     * Keys inside the "login.account" file; renaming one leaves values saved under the old key
     * unread.
     */
    private static final String PREF_USER_ID = "user.id";
    private static final String PREF_USER_EMAIL = "user.email";
    private static final String PREF_USER_NAME = "user.name";
    private static final String PREF_USER_FIRST_NAME = "user.first_name";
    private static final String PREF_USER_LAST_NAME = "user.last_name";
    private static final String PREF_USER_PROFILE_PIC = "user.profile_pic";
    private static final String PREF_USER_HAS_PROFILE = "user.has_profile";
    private static final String PREF_USER_ACC_TYPE = "user.acc_type";

    /**
     * Only used to open the preferences file on each call; no value is cached in the helper.
     */
    private Context context;

    /**
     * Builds a fresh helper on every call, which is cheap because the helper holds nothing but the
     * context.
     */
    public static LoginAccountHelper with(Context context) {
        return new LoginAccountHelper(context);
    }

    public LoginAccountHelper(Context context) {
        this.context = context;
    }

    @Override
    protected String getAppPreferenceName() {
        return "login.account";
    }

    /**
     * Passing null removes the key, so getUserId() then reads null and the user counts as signed
     * out.
     */
    public LoginAccountHelper setUserId(String id) {
        putStringPref(context, PREF_USER_ID, id);
        return this;
    }

    public String getUserId() {
        return getStringPref(context, PREF_USER_ID);
    }

    public LoginAccountHelper setUserEmail(String email) {
        putStringPref(context, PREF_USER_EMAIL, email);
        return this;
    }

    public String getUserEmail() {
        return getStringPref(context, PREF_USER_EMAIL);
    }

    public LoginAccountHelper setUserName(String name) {
        putStringPref(context, PREF_USER_NAME, name);
        return this;
    }

    public String getUserName() {
        return getStringPref(context, PREF_USER_NAME);
    }

    public LoginAccountHelper setUserFirstName(String firstName) {
        putStringPref(context, PREF_USER_FIRST_NAME, firstName);
        return this;
    }

    public String getUserFirstName() {
        return getStringPref(context, PREF_USER_FIRST_NAME);
    }

    public LoginAccountHelper setUserLastName(String lastName) {
        putStringPref(context, PREF_USER_LAST_NAME, lastName);
        return this;
    }

    public String getUserLastName() {
        return getStringPref(context, PREF_USER_LAST_NAME);
    }

    public LoginAccountHelper setUserProfilePic(String url) {
        putStringPref(context, PREF_USER_PROFILE_PIC, url);
        return this;
    }

    public String getUserProfilePic() {
        return getStringPref(context, PREF_USER_PROFILE_PIC);
    }

    public LoginAccountHelper setUserHasProfile(boolean hasProfile) {
        putBooleanPref(context, PREF_USER_HAS_PROFILE, hasProfile);
        return this;
    }

    /**
     * "facebook" or "google"
     */
    public void setUserAccType(String accType) {
        putStringPref(context, PREF_USER_ACC_TYPE, accType);
    }

    public String getUserAccType() {
        return getStringPref(context, PREF_USER_ACC_TYPE);
    }

    /**
     * Clears every key in this file, the id included, so getUserId() returns null afterwards.
     */
    public void resetUserState() {
        clearPrefs(context);
    }
}
