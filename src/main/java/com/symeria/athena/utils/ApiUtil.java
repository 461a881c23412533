/*
 * Answers Android platform-version checks by comparing a given or named API level with the running
 * device's Build.VERSION.SDK_INT.
 */
package com.symeria.athena.utils;

import android.os.Build;

public class ApiUtil {


    /**
     * isOlderThan and isNewerThan are strict, so on API 21 both isOlderThan(21) and
     * isNewerThan(21) are false, while the supports methods include their own level.
     */
    public static boolean isOlderThan(int apiLevel) {
        return Build.VERSION.SDK_INT < apiLevel;
    }

    public static boolean isNewerThan(int apiLevel) {
        return Build.VERSION.SDK_INT > apiLevel;
    }

    public static boolean supportsJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean supportsLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean supportsMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean supportsNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
