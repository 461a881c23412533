/*
 * Builds one shared OkHttpClient on the first call and returns that same instance afterwards. The
 * client has a disk response cache in the app's cache directory and 30-second connect, read and
 * write timeouts.
 */
package com.symeria.athena.okhttp;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkHttpClientUtil {

    /**
     * Stays null until the first getOkHttpClient call, so the Context passed on that call decides
     * where the cache lives.
     */
    private static OkHttpClient sharedClient = null;

    public static OkHttpClient getOkHttpClient(Context context) {
        if (sharedClient == null) {
            sharedClient = createClient(context);
        }
        return sharedClient;
    }

    private static OkHttpClient createClient(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            File cacheFile = new File(cacheDir, "httpResponseCache");
            // 10 * 1024 * 1024 caps the cache at 10 MiB.
            builder.cache(new Cache(cacheFile, 10 * 1024 * 1024));
        }
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        return builder.build();
    }

}
