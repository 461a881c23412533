/*
 * Drives a Facebook login with the Facebook SDK and turns the result into a saved user account.
 * The base constructor calls init, which registers this helper as the LoginManager callback. The
 * activity's onActivityResult must forward to this helper, which passes the result to the
 * CallbackManager and so on to onSuccess, onCancel or onError. On success, or at start when an
 * access token already exists, an asynchronous "me" Graph request returns to onCompleted.
 * onCompleted copies the profile fields into LoginAccountHelper, reports the login and stops the
 * helper.
 */
package com.symeria.athena.auth;

import android.content.Intent;
import android.os.Bundle;

import com.symeria.athena.BaseActivity;
import com.symeria.athena.utils.LogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginHelper extends BaseLoginHelper implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback {

    /**
     * Both managers are assigned inside init, which runs from the superclass constructor before
     * this class's field initializers, so giving these fields an initializer would overwrite the
     * values init set.
     */
    private LoginManager loginManager;
    private CallbackManager callbackManager;

    /**
     * Creates a new Facebook Login Helper that makes use of the FacebookSDK to perform a login.
     * Starting the helper will cause the login to commence, and depending on the result
     * will trigger the corresponding callbacks.
     */
    public FacebookLoginHelper(BaseActivity activity, HelperCallback callback) {
        super(activity, callback);
    }

    @Override
    public void init() {
        FacebookSdk.sdkInitialize(getActivity());
        FacebookSdk.setIsDebugEnabled(false);

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // Routes login outcomes to this helper's onSuccess, onCancel and onError once
        // onActivityResult hands results to callbackManager.
        loginManager.registerCallback(callbackManager, this);
    }

    @Override
    public void start() {
        BaseActivity activity = getActivity();
        if (activity != null) {
            // With an existing access token no login UI is shown: the profile request ends the
            // login, in onCompleted.
            if (AccessToken.getCurrentAccessToken() != null) {
                Profile.fetchProfileForCurrentAccessToken();
                requestUserProfile();
            } else {
                isStarted = true;
                // isStarted stays true until onStop, which runs after the profile request
                // completes.
                loginManager.logInWithReadPermissions(activity, Arrays.asList(
                        "public_profile", "email"));
            }
        }
    }

    @Override
    public void logout() {
        if (loginManager != null) loginManager.logOut();
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);

        // Nulls both managers, so later activity results are no longer forwarded and
        // onActivityResult returns false.
        onPreStop();
        isStarted = false;

        // The callback is told about the logout only after the SDK token and profile have been
        // cleared.
        if (getCallback() != null) getCallback().onHelperLogout();
    }

    @Override
    public void onPreStop() {
        loginManager = null;
        callbackManager = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // True tells the caller that this helper consumed the result; after onPreStop,
        // callbackManager is null and nothing is forwarded.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        currentState = STATE_SUCCESS;
        // Login is not reported here; the callback fires only in onCompleted, once the profile has
        // arrived.
        requestUserProfile();
    }

    @Override
    public void onCancel() {
        currentState = STATE_CANCELLED;
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);

        if (getCallback() != null) getCallback().onHelperCancelled();
    }

    @Override
    public void onError(FacebookException e) {
        currentState = STATE_CANCELLED;
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);

        // The SDK token and profile are cleared before the failure is reported, as in onCancel.
        if (getCallback() != null) getCallback().onHelperFailure(e.getMessage());
    }

    private void requestUserProfile() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            LogUtils.w("Access token is null but trying to retrieve user profile");
            return;
        }
        final GraphRequest request = GraphRequest.newMeRequest(accessToken, this);

        final Bundle parameters = new Bundle();
        // Limits the Graph response to these fields, which onCompleted then reads by the same
        // names.
        parameters.putString("fields", "id,email,name,first_name,last_name,picture");
        request.setParameters(parameters);
        // Runs off the calling thread; the response arrives in onCompleted, because this helper is
        // the request's callback.
        request.executeAsync();
    }

    @Override
    public void onCompleted(JSONObject user, GraphResponse graphResponse) {
        // A failed profile request hands no user: the login ends as an error.
        if (user == null) {
            onError(new FacebookException("Unable to complete login"));
            return;
        }
        final String id = getJsonString(user, "id");
        final String email = getJsonString(user, "email");
        final String name = getJsonString(user, "name");
        final String firstName = getJsonString(user, "first_name");
        final String lastName = getJsonString(user, "last_name");
        final String picture = getPictureUrl(user);

        new LoginAccountHelper(getActivity())
                .setUserId(id)
                .setUserEmail(email)
                .setUserName(name)
                .setUserFirstName(firstName)
                .setUserLastName(lastName)
                .setUserProfilePic(picture)
                .setUserHasProfile(true)
                .setUserAccType("facebook");

        // The callback is invoked before onStop, so it still sees isStarted as true.
        if (getCallback() != null) getCallback().onHelperLogin();
        onStop();
    }

    protected String getJsonString(JSONObject json, String key) {
        String value = null;
        try {
            // getString throws when the key is absent, so a missing field yields null rather than
            // aborting the login.
            value = json.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            // Missing fields are left null
        }
        return value;
    }

    /** The picture is an object, {"data": {"url": ...}}: its URL, or null. */
    protected String getPictureUrl(JSONObject user) {
        // optJSONObject returns null both when "picture" is missing and when it is not an object.
        JSONObject picture = user.optJSONObject("picture");
        JSONObject data = picture != null ? picture.optJSONObject("data") : null;
        return data != null ? getJsonString(data, "url") : null;
    }
}
