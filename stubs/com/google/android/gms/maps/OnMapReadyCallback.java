// Stands in for Play services' maps (play-services-maps needs the Play services app, absent here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
