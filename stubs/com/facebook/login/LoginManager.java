// Stands in for the Facebook SDK's login (the served SDK signs in on Facebook's servers). The login screen signs in
// the account that the run names (system properties mojo.signin.email and mojo.signin.name): its intent carries that
// account back as its result, which the callback manager reads as cancelled when none is named.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String email = data != null ? data.getStringExtra("email") : null;
                if (resultCode != Activity.RESULT_OK || email == null) {
                    callback.onCancel();
                } else {
                    AccessToken token = new AccessToken(email, data.getStringExtra("name"));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
                return true;
            }
        });
    }

    /**
     * The permissions are ignored in this stub, unlike the Facebook SDK, which asks the user for
     * them on its login screen.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN")
                .putExtra("email", System.getProperty("mojo.signin.email"))
                .putExtra("name", System.getProperty("mojo.signin.name")), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
