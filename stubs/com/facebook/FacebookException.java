// Stands in for the Facebook SDK (the served SDK signs in on Facebook's servers); see LoginManager.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
