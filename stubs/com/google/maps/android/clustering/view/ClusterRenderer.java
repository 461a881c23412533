// Stands in for the maps utility library's clustering (android-maps-utils, whose 0.5 ClusterItem asks more than the app's
// items have, and which draws on the Play services map).
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void onRemove();

    Cluster<T> getCluster(Marker marker);

    T getClusterItem(Marker marker);
}
