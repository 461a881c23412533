// Stands in for Play services' API key (play-services-base needs the Play services app, absent here). An API that
// works on a Google account needs one named by the run to connect.
package com.google.android.gms.common.api;

public final class Api<O> {
    final boolean needsAccount;

    public Api(boolean needsAccount) {
        this.needsAccount = needsAccount;
    }
}
