/*
 * Base activity holding the link to UploadService. bindService() starts and binds the service. The
 * connection callback stores the service, sets serviceBound and then calls onUploadServiceBound(),
 * which subclasses override to start using it. unbindService() undoes the binding only when it is
 * in place, and getUploadService() returns null until the service connects and after unbinding.
 */
package com.symeria.mojocorelib.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.symeria.athena.BaseActivity;
import com.symeria.mojocorelib.wordpress.UploadService;

/**
 * Base of the app's activities. Those that call bindService() reach the UploadService through
 * getUploadService() once onUploadServiceBound() has run.
 */
public abstract class MojoBaseActivity extends BaseActivity {

    private UploadService uploadService;
    private boolean serviceBound = false;

    /**
     * A single final instance, because unbinding needs the same connection object that was used to
     * bind.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            uploadService = ((UploadService.ServiceBinder) binder).getService();
            serviceBound = true;
            onUploadServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so that callers see null while the service is gone.
            uploadService = null;
            serviceBound = false;
        }
    };

    /**
     * The service is started as well as bound, so an upload keeps running after the activity that
     * started it has finished and unbound.
     */
    protected void bindService() {
        Intent intent = new Intent(this, UploadService.class);
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindService() {
        // Unbinding a connection that isn't bound throws, so the flag covers calls made before
        // binding or made twice.
        if (serviceBound) {
            unbindService(connection);
            uploadService = null;
            serviceBound = false;
        }
    }

    public UploadService getUploadService() {
        return uploadService;
    }

    protected boolean isServiceBound() {
        return serviceBound;
    }

    protected void onUploadServiceBound() {
    }
}
