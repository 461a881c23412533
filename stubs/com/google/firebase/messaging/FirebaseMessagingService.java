// Stands in for Firebase Cloud Messaging's service (firebase-messaging, which needs Play services). deliver hands a
// message sent to a token to this install when the token is this install's: it finds the app's service for the
// action com.google.firebase.MESSAGING_EVENT in the manifest and calls its onMessageReceived.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Firebase calls this when a new token is made; nothing here does.
     */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void deliver(String token, RemoteMessage message) throws ReflectiveOperationException {
        Application app = ActivityThread.currentApplication();
        if (app == null || !FirebaseInstanceId.getInstance().getToken().equals(token)) {
            return;
        }
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
            // One new instance per message, run on the caller's thread; Firebase calls
            // onMessageReceived on a background thread.
            FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(info.serviceInfo.name)
                    .getDeclaredConstructor().newInstance();
            service.attachBaseContext(app);
            service.onCreate();
            service.onMessageReceived(message);
            service.onDestroy();
        }
    }
}
