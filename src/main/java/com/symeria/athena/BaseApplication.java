package com.symeria.athena;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.SimpleArrayMap;

/**
 * Base {@link MultiDexApplication} to initialize class related structures needed by the application.
 *
 */
public class BaseApplication extends MultiDexApplication {
    /** Used to track if activity is in visible state **/
    private static SimpleArrayMap<String, Boolean> activityVisibility = new SimpleArrayMap<>();

    /**
     * Keys are activity simple class names. The map is static and unsynchronised, so it is meant
     * to be touched only from lifecycle callbacks on the main thread.
     */
    public static void setActivityVisibility(String activity, boolean isVisible) {
        activityVisibility.put(activity, isVisible);
    }

    public static boolean isActivityVisible(String activity) {
        // A missing entry counts as not visible. The null check avoids unboxing a null Boolean.
        return activityVisibility.get(activity) != null && activityVisibility.get(activity);
    }

    public static void clearActivityVisibility(String activity) {
        activityVisibility.remove(activity);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installs secondary dex files as soon as the base context is attached.
        MultiDex.install(this);
    }
}
