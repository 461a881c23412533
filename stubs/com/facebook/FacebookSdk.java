// Stands in for the Facebook SDK (the served SDK signs in on Facebook's servers); see LoginManager.
// Nothing here needs setting up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * sdkInitialize does nothing in this stub, unlike the Facebook SDK, which sets the SDK up for
     * the app.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }
}
