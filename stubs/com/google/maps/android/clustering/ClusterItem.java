// Stands in for the maps utility library's clustering (android-maps-utils, whose 0.5 ClusterItem asks more than the app's
// items have, and which draws on the Play services map).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
