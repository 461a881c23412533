package com.symeria.athena.auth;

import android.content.Intent;

import com.symeria.athena.BaseActivity;
import com.symeria.athena.utils.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Abstract login helper, meant to simplify the login process of different social login types.
 *
 */
public abstract class BaseLoginHelper {

    // These are state values when the Helper has finished doing login operation
    public static final int STATE_UNKNOWN = -1;
    /**
     * Outcome values kept in currentState once a login attempt finishes. STATE_UNKNOWN means no
     * outcome yet.
     */
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_CANCELLED = 2;

    /** This is the activity attached to this helper for starting Intents **/
    protected WeakReference<BaseActivity> activityReference;
    /**
     * Weak references keep the helper from holding the activity or callback alive. Both getters
     * may return null, so callers must check.
     */
    protected WeakReference<HelperCallback> callbackReference;

    protected int currentState = STATE_UNKNOWN;
    protected String message = null;
    protected boolean isStarted = false;

    public BaseLoginHelper(BaseActivity activity, HelperCallback callback) {
        activityReference = new WeakReference<>(activity);
        callbackReference = new WeakReference<>(callback);
        // init runs inside this constructor, before subclass field initializers. A subclass field
        // set in init must not have its own initializer, or that initializer will overwrite it.
        init();
    }

    protected BaseActivity getActivity() {
        final BaseActivity activity = activityReference.get();
        if (activity == null)
            LogUtils.w("Helper lost reference to activity");
        return activity;
    }

    protected HelperCallback getCallback() {
        final HelperCallback callback = callbackReference.get();
        if (callback == null)
            LogUtils.w("Helper lost reference to callback");
        return callback;
    }

    /**
     * Call this method to stop the helper and perform any clean up that may be needed.
     */
    protected void onStop() {
        // onPreStop runs before isStarted is cleared, so cleanup code still sees the started
        // state.
        onPreStop();
        isStarted = false;
    }

    /**
     * Returns whether or not the helper is running a sign in or sign out process
     */
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Initialise any objects needed.
     */
    public abstract void init();

    /**
     * Perform any login actions.
     */
    public abstract void start();

    /**
     * Perform any logout actions.
     */
    public abstract void logout();

    /**
     * Perform any actions to stop the helper or get it ready to be stopped.
     */
    public abstract void onPreStop();

    /**
     * Passes call to helper for appropriate actions when a result from an intent has been
     * received.
     * <p/>
     * see the {@link BaseActivity} method
     * {@link BaseActivity#onActivityResult(int, int, Intent)} for
     * more details on how to use.
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Results are reported only through these methods. A helper that has lost its callback reports
     * nothing.
     */
    public interface HelperCallback {
        /** Method to be call when there is a successful login **/
        void onHelperLogin();
        /** Method to be called to perform any follow up actions after logging out **/
        void onHelperLogout();
        /** Method to be called if login process encounter an error **/
        void onHelperFailure(String message);
        /** Method to be called if user explicitly cancel login process **/
        void onHelperCancelled();
    }
}
