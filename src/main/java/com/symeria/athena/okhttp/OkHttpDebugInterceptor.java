/*
 * When built with debug set, logs each finished call: its URL, status code and message, and for
 * POST requests also the method and the request body read as UTF-8. With debug off, responses pass
 * straight through.
 */
package com.symeria.athena.okhttp;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;

public class OkHttpDebugInterceptor implements Interceptor {

    private boolean debug = false;

    public OkHttpDebugInterceptor(boolean debug) {
        this.debug = debug;
    }

    public OkHttpDebugInterceptor() {
        this(false);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // The request is sent before anything is logged, so the log line can include the response
        // status; the same response object is returned in both branches.
        Response response = chain.proceed(originalRequest);
        if (!debug) {
            return response;
        }
        StringBuilder printBuilder = new StringBuilder();

        printBuilder.append("*** URL : ")
                .append(originalRequest.url().toString())
                .append(" *** (")
                .append(response.code())
                .append(") ")
                .append(response.message());
        if (originalRequest.method().equals("POST")) {
            printBuilder.append("\n").append("** HTTP Method : " + originalRequest.method()).append("\n");
            if (originalRequest.body() != null) {
                // writeTo copies the request body into a local Buffer so it can be read back as a
                // string.
                Buffer buffer = new Buffer();
                originalRequest.body().writeTo(buffer);
                printBuilder.append("** BODY : " + buffer.readUtf8()).append("\n");
            }
        }

        Log.d("OkHttpRequest", printBuilder.toString());
        return response;
    }
}
