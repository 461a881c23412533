/*
 * Builds a GET request for a JSON endpoint, adding a stored ETag when one is set so the server can
 * answer 304 Not Modified instead of resending the body.
 */
package com.symeria.athena.okhttp.request;

import android.text.TextUtils;

import okhttp3.CacheControl;
import okhttp3.Request;

public class JsonGetRequest extends JsonRequest {

    public JsonGetRequest(String url) {
        super(url, null);
    }

    public JsonGetRequest(String url, String eTag) {
        super(url, eTag);
    }

    @Override
    public Request getRequest(boolean noCache) {
        Request.Builder requestBuilder = new Request.Builder();
        // no-cache makes OkHttp revalidate with the server instead of serving a stored response.
        if (noCache) {
            requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());
        }

        requestBuilder.url(getUrl()).addHeader("logId", BAOBAB_LOG_ID);

        if (!TextUtils.isEmpty(getETag())) {
            requestBuilder.addHeader(HEADER_IF_NONE_MATCH, getETag());
        }
        return requestBuilder.build();
    }

}
