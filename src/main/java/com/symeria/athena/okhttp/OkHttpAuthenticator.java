/*
 * Answers an HTTP authentication challenge by resending the refused request with a Basic
 * Authorization header built from the stored username and password.
 */
package com.symeria.athena.okhttp;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class OkHttpAuthenticator implements Authenticator {

    private String username;
    private String password;

    public OkHttpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        String credential = Credentials.basic(username, password);
        // These credentials were already refused: give up, so the 401 is returned.
        if (credential.equals(response.request().header("Authorization"))) {
            return null;
        }
        // header replaces any earlier Authorization value, so the retried request carries exactly
        // one, which the equality check above can then match.
        return response.request().newBuilder().header("Authorization", credential).build();
    }
}
