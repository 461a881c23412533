/*
 * Callback pair for the client's enqueued calls; exactly one of the two methods runs for each
 * request.
 */
package com.symeria.wp_api_v2_client_android.rest;

/**
 * Result of an asynchronous call, delivered on the main thread. The error is never null.
 */
public interface WordPressRestResponse {

    /**
     * Receives the parsed body as Object, so the caller casts it to the type its call returns; it
     * can be null for a response without a body.
     */
    void onSuccess(Object result);

    void onFailure(HttpServerErrorResponse error);
}
