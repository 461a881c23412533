// Stands in for Play services' sign-in entry points (play-services-auth needs the Play services app, absent here).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>(false);
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
