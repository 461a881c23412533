// Stands in for Firebase crash reporting (firebase-crash, not served): a report goes to the log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Non-fatal report", throwable);
    }
}
