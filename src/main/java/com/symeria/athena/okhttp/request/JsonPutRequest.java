/*
 * Builds a PUT request that sends the given string as a JSON body, the same way the POST request
 * does apart from the method.
 */
package com.symeria.athena.okhttp.request;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.RequestBody;

public class JsonPutRequest extends JsonRequest {

    private String body;

    public JsonPutRequest(String url, String body) {
        super(url);
        this.body = body;
    }

    @Override
    public Request getRequest(boolean noCache) {
        RequestBody requestBody = RequestBody.create(JSON, body);
        Request.Builder requestBuilder = new Request.Builder();
        // With noCache set, any cached response must first be revalidated with the server.
        if (noCache) {
            requestBuilder.cacheControl(new CacheControl.Builder().noCache().build());
        }
        requestBuilder.url(getUrl()).put(requestBody);
        return requestBuilder.build();
    }

}
