/*
 * Drives Google sign-in and access revocation through a GoogleApiClient built with the Google
 * sign-in API. Both start and logout only call connect, and the signingOut flag tells onConnected
 * whether to launch the sign-in intent (request 200) or revoke access. The activity must forward
 * onActivityResult, which handles connection resolutions and error dialogs by reconnecting and
 * passes sign-in results to handleSignInResult. That method copies the account into
 * LoginAccountHelper and notifies the callback. Revocation finishes in onResult, which resets the
 * stored user state. Most paths that end the flow call onStop, which disconnects the client and
 * clears resolvingFailure and isStarted.
 */
package com.symeria.athena.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.symeria.athena.BaseActivity;
import com.symeria.athena.R;
import com.symeria.athena.utils.LogUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleLoginHelper extends BaseLoginHelper implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    /**
     * Assigned in init from the superclass constructor, so this field must keep having no
     * initializer or the client would be discarded.
     */
    private GoogleApiClient apiClient;
    /**
     * Set while a resolution started with request 102 is pending; it makes init skip rebuilding
     * and is cleared when the 102 result arrives or the helper stops.
     */
    private boolean resolvingFailure = false;
    /**
     * Read by onConnected to choose between revoking access and launching the sign-in intent.
     */
    private boolean signingOut = false;

    /**
     * Creates a login helper to handle Google Login.
     */
    public GoogleLoginHelper(BaseActivity activity, HelperCallback callback) {
        super(activity, callback);
    }

    @Override
    public void init() {
        // No need to create objects again if we're already in the process of connecting
        if (resolvingFailure) {
            LogUtils.d("Helper is already started and resolving a failure.");
            return;
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .requestProfile()
                .build();

        // The client is built only once per helper, even if init runs again.
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
        }
    }

    @Override
    public void start() {
        signingOut = false;
        // Connection is asynchronous: success lands in onConnected, failure in onConnectionFailed.
        apiClient.connect();
        isStarted = true;
    }

    @Override
    public void logout() {
        // Access is revoked once the client has connected (see onConnected)
        signingOut = true;
        // isStarted is not changed here; onResult ends the sign-out with onStop.
        apiClient.connect();
    }

    @Override
    public void onPreStop() {
        LogUtils.d("Google helper stopping");
        if (apiClient.isConnected()) apiClient.disconnect();
        // At this point we're no longer resolving failures or determining user connection
        resolvingFailure = false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 102: connection resolution, 100/101/103: error recovery, 200: sign-in intent
        if (requestCode == 102) {
            // The branch for this code returns false even though the result was handled here.
            resolvingFailure = false;
            if (resultCode == Activity.RESULT_OK) {
                LogUtils.d("Since activity result was RESULT_OK, reconnecting client");
                apiClient.connect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LogUtils.d("User explicitly cancelled sign-in/auth flow");
                currentState = STATE_CANCELLED;
                onStop();
            } else {
                LogUtils.w("Failed to recover from a login/auth failure, resultCode=" + resultCode);
                currentState = STATE_FAILED;
                onStop();
            }
        } else if (requestCode == 100 ||
                requestCode == 101 ||
                requestCode == 103) {
            LogUtils.d("onActivityResult, req=" + requestCode + ", result=" + resultCode);
            // A successful recovery retries the whole connection, which leads back to onConnected
            // and a fresh sign-in intent.
            if (resultCode == Activity.RESULT_OK && apiClient != null) {
                LogUtils.d("Since activity result was RESULT_OK, reconnecting client");
                apiClient.connect();
            } else {
                LogUtils.w("Failed to recover from a login/auth failure, resultCode=" + resultCode);
                currentState = STATE_FAILED;
                onStop();
            }
            // True is returned only for these three request codes.
            return true;
        } else if (requestCode == 200) {
            // Parses the intent that the sign-in activity returned, which was launched from
            // onConnected with request 200.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        return false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LogUtils.d("Helper connected");
        // The revocation outcome arrives in onResult, because this helper is the ResultCallback.
        if (signingOut) Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(this);
        else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            getActivity().startActivityForResult(signInIntent, 200);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        @StringRes int message;
        switch (cause) {
            case CAUSE_NETWORK_LOST:
                // For example, CAUSE_NETWORK_LOST reports the error_google_network_loss string to
                // the callback.
                message = R.string.error_google_network_loss;
                break;
            case CAUSE_SERVICE_DISCONNECTED:
                message = R.string.error_google_service_disconnected;
                break;
            default:
                message = R.string.error_google_unknown;
        }
        final String reason = getActivity().getString(message);
        LogUtils.w("Google connection suspended; Reason=" + reason);
        if (getCallback() != null) getCallback().onHelperFailure(reason);
        onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        final BaseActivity activity = getActivity();
        if (activity == null) {
            LogUtils.w("Activity is null; cannot execute callbacks");
            return;
        }
        if (result.hasResolution()) {
            LogUtils.d("onConnectionFailed, with resolution. Attempting to resolve.");
            try {
                resolvingFailure = true;
                // The user's answer comes back through the activity to onActivityResult with
                // request 102, which reconnects on RESULT_OK.
                result.startResolutionForResult(activity, 102);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent
                LogUtils.e("SendIntentException occured: " + e.getMessage(), e);
            }
        } else {
            LogUtils.d("onConnectionFailed, no resolution");
            int errorCode = result.getErrorCode();
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                Dialog errorDialog = GooglePlayServicesUtil
                        .getErrorDialog(errorCode, activity, 103);
                errorDialog.show();
            } else {
                // An unrecoverable error stops the helper without invoking any callback method.
                currentState = STATE_FAILED;
                onStop();
            }
        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        if (getActivity() != null) {
            // The stored account is reset whatever the status, so a failed revoke is handled like
            // a successful one.
            new LoginAccountHelper(getActivity()).resetUserState();
        }
        if (getCallback() != null) {
            getCallback().onHelperLogout();
            onStop();
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        LogUtils.d("Google sign in result : " + result.isSuccess());
        if (result.isSuccess()) {
            try {
                GoogleSignInAccount acct = result.getSignInAccount();
                if (getActivity() != null) {
                    // The Google id is prefixed with the account type, so an id of "123" is stored
                    // as "google123".
                    String userId = "google" + acct.getId();
                    new LoginAccountHelper(getActivity())
                            .setUserId(userId)
                            .setUserName(acct.getDisplayName())
                            .setUserEmail(acct.getEmail())
                            .setUserProfilePic(acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "")
                            .setUserHasProfile(true)
                            .setUserAccType("google");
                }
                if (getCallback() != null) getCallback().onHelperLogin();
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while reading or storing the account becomes a generic failure
                // rather than a login.
                if (getCallback() != null) getCallback().onHelperFailure("Unable to complete login");
            }
        } else {
            LogUtils.w("Google sign in error : " + result.getStatus().toString());
            if (getCallback() != null) getCallback().onHelperFailure("Unable to complete login");
        }
        // Runs on success and on failure, so every sign-in result ends the helper.
        onStop();
    }
}
