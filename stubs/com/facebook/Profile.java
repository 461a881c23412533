// Stands in for the Facebook SDK (the served SDK signs in on Facebook's servers); see LoginManager.
package com.facebook;

public final class Profile {
    private static Profile current;
    private final String id;
    private final String name;

    private Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    /**
     * Sets the profile at once from the token here; the Facebook SDK fetches it over the network.
     */
    public static void fetchProfileForCurrentAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        setCurrentProfile(token != null ? new Profile(token.getUserId(), token.name) : null);
    }
}
