// Stands in for Play services' Google sign-in (play-services-auth needs the Play services app, absent here). The
// sign-in screen signs in the account that the run names (system properties mojo.signin.email and
// mojo.signin.name): its intent carries that account back as its result, which reads as cancelled when none is named.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("email", System.getProperty("mojo.signin.email"))
                .putExtra("name", System.getProperty("mojo.signin.name"));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        return new GoogleSignInResult(email == null ? null : new GoogleSignInAccount(email, data.getStringExtra("name")));
    }

    /**
     * Succeeds at once and changes nothing in this stub; Play services revokes the app's access to
     * the account.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
