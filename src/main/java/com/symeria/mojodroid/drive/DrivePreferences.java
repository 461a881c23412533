/*
 * Stores the encoded DriveId of the Drive folder chosen as the upload root in the private
 * "drive_prefs" shared preferences, where the setup screen writes it and the upload service reads
 * it.
 */
package com.symeria.mojodroid.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DrivePreferences {

    /**
     * Null, so getRootDriveId returns null until a folder has been picked.
     */
    private static final String defaultValue = null;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("drive_prefs", Context.MODE_PRIVATE);
    }

    public static void setRootDriveId(Context context, String rootDriveId) {
        writeString(context, "root_drive_id", rootDriveId);
    }

    public static String getRootDriveId(Context context) {
        return readRootValue(context, "root_drive_id");
    }

    public static boolean hasRootDriveId(Context context) {
        // TextUtils.isEmpty is true for both null and "", so an unset id and an empty one both
        // count as missing.
        return !TextUtils.isEmpty(getRootDriveId(context));
    }

    private static void writeString(Context context, String key, String value) {
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString(key, value);
        // commit writes synchronously, so a read straight after, as in DriveSetupActivity after
        // the picker returns, sees the new value.
        edit.commit();
    }

    private static String readString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    private static String readRootValue(Context context, String key) {
        return readString(context, key, defaultValue);
    }
}
