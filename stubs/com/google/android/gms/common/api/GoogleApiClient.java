// Stands in for Play services' GoogleApiClient (play-services-base needs the Play services app, absent here).
// Connecting succeeds, unless an added API works on a Google account and the run names none (system property
// mojo.signin.email): then it fails with SIGN_IN_REQUIRED. connect tells the callbacks on the main thread when it is
// called there, as Play services does, and on the calling thread otherwise.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {
    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected;

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return addApi(api);
        }

        // A signed-in account here grants every scope.
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context, apis);
            client.connectionCallbacks.addAll(connectionCallbacks);
            client.failedListeners.addAll(failedListeners);
            return client;
        }
    }

    private GoogleApiClient(Context context, List<Api<?>> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Registering on a connected client does not call onConnected here, unlike Play services,
     * which calls it at once.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    /**
     * Calling connect on a connected client connects again and calls the callbacks again here;
     * Play services does nothing then.
     */
    public void connect() {
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                ConnectionResult result = blockingConnect();
                if (result.isSuccess()) {
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(finish);
        } else {
            finish.run();
        }
    }

    /**
     * Runs on any thread here, the main thread included; Play services' blockingConnect throws
     * IllegalStateException when called on the main thread.
     */
    public ConnectionResult blockingConnect() {
        for (Api<?> api : apis) {
            if (api.needsAccount && System.getProperty("mojo.signin.email") == null) {
                return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
            }
        }
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /**
     * The timeout is ignored in this stub, since connecting finishes at once; Play services gives
     * up with a TIMEOUT result when it runs out.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return blockingConnect();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
