// Stands in for Play services' fused location provider (play-services-location needs the Play services app). The
// last known position is the one the run sets (system properties mojo.location.lat and mojo.location.lng); with none
// set there is none, as on a device that has no fix.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        String latitude = System.getProperty("mojo.location.lat");
        String longitude = System.getProperty("mojo.location.lng");
        if (latitude == null || longitude == null) {
            return null;
        }
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        // Stamped with the time of the call, so the fix always looks fresh; on a device it carries
        // the time the fix was taken.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
