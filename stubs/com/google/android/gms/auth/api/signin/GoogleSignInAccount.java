// Stands in for Play services' signed-in account (play-services-auth needs the Play services app, absent here). Its
// id is drawn from the email, so one account keeps one id; it has no photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Unlike Play services, where the id is the account's own Google id, this one is the
     * lowercased email's hash taken as an unsigned number.
     */
    public String getId() {
        return String.valueOf(email.toLowerCase().hashCode() & 0xffffffffL);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
