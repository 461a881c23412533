// Stands in for Firebase's instance id (firebase-iid, not served): the running application is one app install,
// whose token is made at random on first use and kept while that application runs.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private Application install;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        Application app = ActivityThread.currentApplication();
        if (token == null || app != install) {
            install = app;
            token = UUID.randomUUID().toString();
        }
        // Never null here; Firebase's getToken returns null until a token has been made.
        return token;
    }
}
