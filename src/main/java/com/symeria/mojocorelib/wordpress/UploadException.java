/*
 * Carries an upload failure as a component label plus a readable message, kept apart from the
 * wrapped cause, which may be null.
 */
package com.symeria.mojocorelib.wordpress;

public class UploadException extends Exception {

    String component;
    String errorMessage;

    public UploadException(String component, String errorMessage, Throwable throwable) {
        super(throwable);
        this.component = component;
        this.errorMessage = errorMessage;
    }

    public String getComponent() {
        return component;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
