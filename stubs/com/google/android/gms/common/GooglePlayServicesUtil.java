// Stands in for Play services' older availability helper (play-services-base needs the Play services app, absent
// here); which errors a user can mend comes from the served basement.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }
}
