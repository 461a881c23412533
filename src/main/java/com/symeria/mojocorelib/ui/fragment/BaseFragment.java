/*
 * Gives fragments an optional local-broadcast hookup and access to a MojoBaseActivity host. When
 * hasBroadcasts returns true, onStart builds a receiver and asks the subclass to register its
 * actions through onRegisterReceiver and registerBroadcastAction. onStop unregisters the receiver
 * and drops it. Each received intent is passed on as action plus extras to onBroadcastReceived,
 * and any exception it throws is logged instead of propagated. Subclasses that opt in must
 * override both hooks, because the defaults throw.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.ui.MojoBaseActivity;

public abstract class BaseFragment extends Fragment {

    /**
     * Non-null only between onStart and onStop of an opted-in fragment; registerBroadcastAction
     * uses it, so call that only from onRegisterReceiver.
     */
    protected BroadcastReceiver broadcastReceiver;

    protected MojoBaseActivity getBaseActivity() {
        // Null when detached or when the host is another activity type, so callers must check.
        return (getActivity() != null) && (getActivity() instanceof MojoBaseActivity) ? (MojoBaseActivity) getActivity() : null;
    }

    protected void setActivityTitle(CharSequence titleString) {
        if (getBaseActivity() != null) {
            getBaseActivity().setToolbarTitle(titleString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (hasBroadcasts()) {
            if (broadcastReceiver == null) {
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            try {
                                LogUtils.v("Received broadcast : " + intent.getAction());
                                // Catching here keeps a failing subclass handler from crashing the
                                // receiver callback.
                                onBroadcastReceived(intent.getAction(), intent.getExtras());
                            } catch (Exception e) {
                                LogUtils.w("Error while receiving broadcast!", e);
                            }
                        }
                    }
                };
            }

            onRegisterReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (hasBroadcasts() && broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            // Cleared so the next onStart builds and registers a fresh receiver.
            broadcastReceiver = null;
        }
    }

    /**
     * Notification hook with a no-op default, for subclasses that react when they become visible.
     */
    public void onFragmentVisible() {
        // Do in override
    }

    protected abstract boolean hasBroadcasts();

    protected void onRegisterReceiver() {
        throw new UnsupportedOperationException("You must override this method if you wish to use the BroadcastReceiver.");
    }

    protected void registerBroadcastAction(String... actions) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        for (String action : actions) {
            broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(action));
        }
    }

    protected void onBroadcastReceived(String action, Bundle extras) throws Exception {
        throw new UnsupportedOperationException("You must override this method if you wish to use the BroadcastReceiver.");
    }
}
