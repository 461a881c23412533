// Stands in for Play services' sign-in result (play-services-auth needs the Play services app, absent here).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private static final int SIGN_IN_CANCELLED = 12501;
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        // Every failure reads as cancelled here; Play services gives other failures their own
        // codes.
        return account != null ? new Status(0) : new Status(SIGN_IN_CANCELLED, "Sign-in cancelled: no account named");
    }
}
