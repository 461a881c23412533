/*
 * Adds an HTTP Basic Authorization header to every request that passes through the chain, before
 * it is sent and without waiting for a server challenge.
 */
package com.symeria.athena.okhttp;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpBasicAuthInterceptor implements Interceptor {

    private String username;
    private String password;

    public OkHttpBasicAuthInterceptor(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // NO_WRAP keeps the Base64 text on one line so the header value has no line breaks;
        // getBytes uses the platform default charset.
        byte[] credentialsData = Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP);
        Request originalRequest = chain.request();
        Request authenticatedRequest = originalRequest.newBuilder()
                .addHeader("Authorization", "Basic " + new String(credentialsData)).build();
        return chain.proceed(authenticatedRequest);
    }
}
