/*
 * Base type for the JSON requests. It holds the target URL and an optional ETag and shares the
 * header names, the JSON media type and a device-description string. Each subclass turns these
 * into an OkHttp Request through getRequest.
 */
package com.symeria.athena.okhttp.request;

import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;

public abstract class JsonRequest {

    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_ETAG = "ETag";
    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    protected static final String PROTOCOL_CHARSET = "utf-8";

    protected static final MediaType JSON = MediaType.parse("application/json; charset=" + PROTOCOL_CHARSET);

    /**
     * Built once when the class loads, from the manufacturer, brand, model, product, release
     * codename and SDK level; the GET request sends it in a logId header.
     */
    public static final String BAOBAB_LOG_ID = "baobab-android-sdk (" +
            Build.MANUFACTURER + ";" +
            Build.BRAND + ";" +
            Build.MODEL + ";" +
            Build.PRODUCT + ";" +
            Build.VERSION.CODENAME + "[" +
            Build.VERSION.SDK_INT + "])";

    private String url;

    private String eTag;

    public JsonRequest() {
    }

    public JsonRequest(String url) {
        this.url = url;
    }

    public JsonRequest(String url, String eTag) {
        this.url = url;
        this.eTag = eTag;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public abstract Request getRequest(boolean noCache);
}
