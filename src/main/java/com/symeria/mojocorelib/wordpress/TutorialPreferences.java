/*
 * Records in the "prefs_tuts" preference store whether the Mojo attach popup has been shown, so
 * callers can show it once: check hasShownMojoPopup, then call setShownMojoPopup after showing it.
 */
package com.symeria.mojocorelib.wordpress;

import android.content.Context;

import com.symeria.athena.preferences.BasePreferenceHelper;

public class TutorialPreferences extends BasePreferenceHelper {

    private Context context;

    /**
     * Builds a fresh helper holding the given context on each call; nothing is cached between
     * calls.
     */
    public static TutorialPreferences with(Context context) {
        return new TutorialPreferences(context);
    }

    private TutorialPreferences(Context context) {
        this.context = context;
    }

    @Override
    protected String getAppPreferenceName() {
        return "prefs_tuts";
    }

    public boolean hasShownMojoPopup() {
        return getBooleanPref(context, "mojo.attach.popup");
    }

    public void setShownMojoPopup() {
        putBooleanPref(context, "mojo.attach.popup", true);
    }
}
