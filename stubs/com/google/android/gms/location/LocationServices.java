// Stands in for Play services' location entry points (play-services-location needs the Play services app).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api<Void> API = new Api<>(false);
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
