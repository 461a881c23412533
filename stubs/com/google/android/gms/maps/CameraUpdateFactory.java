// Stands in for Play services' maps (play-services-maps needs the Play services app, absent here).
// The padding is screen room around the bounds, which a map without a screen has no use for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
