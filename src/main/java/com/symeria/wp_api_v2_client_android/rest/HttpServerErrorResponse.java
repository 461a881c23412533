/*
 * Holds a WordPress error code and message, either parsed by Gson from an error body or built
 * directly by the REST client.
 */
package com.symeria.wp_api_v2_client_android.rest;

/**
 * The WordPress error body {"code": ..., "message": ...}. The code is null when the failure came
 * without one (network error, unreadable body).
 */
public class HttpServerErrorResponse {

    private String code;
    private String message;

    public HttpServerErrorResponse(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The constant is on the left, so a null code gives false rather than a NullPointerException;
     * the same holds for the login check.
     */
    public boolean errorUserEmailExists() {
        return "existing_user_email".equals(code);
    }

    public boolean errorUserNameExists() {
        return "existing_user_login".equals(code);
    }
}
