/*
 * Answers connectivity questions from the system's ConnectivityManager and settings: whether the
 * active network is a connected Wi-Fi or mobile network, whether airplane mode is on, and an
 * overall connected check that combines the two type tests. Every method reads fresh state on each
 * call and keeps none.
 */
package com.symeria.athena.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class NetUtils {

    /**
     * Only the active network counts. If Wi-Fi is active while mobile data is also up, this
     * returns false. A null active network means no network and also yields false.
     */
    public static boolean isMobileDataAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == (ConnectivityManager.TYPE_MOBILE) &&
                activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isWifiAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == (ConnectivityManager.TYPE_WIFI) &&
                activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static boolean isInAirplaneMode(Context context) {
        final boolean isInAirplaneMode;
        // Both branches read through Settings.System with a default of 0, so a missing setting
        // reads as off. Only the key constant changes from API 17 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isInAirplaneMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            isInAirplaneMode = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        return isInAirplaneMode;
    }


    public static boolean isConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting()) {
            // A network that is only connecting, or one of another type such as Ethernet, passes
            // the check above but fails here, so the result is false.
            if (NetUtils.isWifiAvailable(context) || NetUtils.isMobileDataAvailable(context)) {
                isConnected = true;
            }
        }
        return isConnected;
    }
}
