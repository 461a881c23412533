// Stands in for the Facebook SDK (the served SDK signs in on Facebook's servers); see LoginManager.
// A token stands for the signed-in account; its user id is drawn from the email, so one account keeps one id.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    final String email;
    final String name;

    public AccessToken(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getUserId() {
        return String.valueOf(email.toLowerCase().hashCode() & 0xffffffffL);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        // Only this field changes, while the SDK also caches the token and notifies
        // AccessTokenTracker listeners.
        current = token;
    }
}
