/*
 * Reads this app's own version code from the package manager.
 */
package com.symeria.athena.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtil {

    /**
     * The versionCode of this app's package, or 0 when the package info can't be read.
     */
    public static int getAppVersionCode(Context context) {
        try {
            // Flags 0 asks for the base package info only, which already holds versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.w("Unable to read app version", e);
            return 0;
        }
    }
}
