/*
 * Robolectric sends Geocoder's two lookups to GeocoderStandIn. The coordinates or place name and
 * the result limit are passed unchanged, so the app gets its addresses, or their IOException, from
 * there.
 */
package com.symeria.mojodroid;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

import standin.geocoder.GeocoderStandIn;

/**
 * Android's Geocoder on this host asks the geocoder stand-in, as a device's asks its geocoding
 * service. Named in robolectric.properties, so that every run uses it.
 */
@Implements(Geocoder.class)
public class GeocoderShadow {

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        return GeocoderStandIn.fromLocation(latitude, longitude, maxResults);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        return GeocoderStandIn.fromLocationName(locationName, maxResults);
    }
}
