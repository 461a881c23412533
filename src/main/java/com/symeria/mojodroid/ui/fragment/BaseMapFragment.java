/*
 * Shows a Google map whose items of type T are grouped into clusters, leaving the marker source
 * and renderer to subclasses. When the view is created offline, a connection error is shown and no
 * map is built. Otherwise a SupportMapFragment is added as a child and the map is requested
 * asynchronously. onMapReady sets up the map and a ClusterManager with the subclass renderer,
 * sends camera and marker events to the manager and its click events back to this fragment, then
 * calls loadMapMarkers. googleMap and clusterManager stay null until that point. Subclasses fill
 * boundsBuilder, which the center button uses to frame the markers.
 */
package com.symeria.mojodroid.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.NetUtils;
import com.symeria.mojodroid.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;

public abstract class BaseMapFragment<T extends ClusterItem> extends BaseNavFragment
    implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<T>, ClusterManager.OnClusterInfoWindowClickListener<T>,
    ClusterManager.OnClusterItemClickListener<T>,
    ClusterManager.OnClusterItemInfoWindowClickListener<T> {

  protected ClusterManager<T> clusterManager;
  protected GoogleMap googleMap;
  /**
   * Null until a subclass assigns it, and centerMapOnBounds does nothing while it is null.
   */
  protected LatLngBounds.Builder boundsBuilder;

  @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                               @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_mojo_map, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    View vConnError = view.findViewById(R.id.v_error_connection);

    // Connectivity is checked once, at view creation, and the map is not retried if the network
    // returns later.
    if (!NetUtils.isConnected(getContext())) {
      vConnError.setVisibility(View.VISIBLE);
    } else {
      vConnError.setVisibility(View.GONE);
      ImageButton imageButton = (ImageButton) view.findViewById(R.id.btn_map_center);
      imageButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          centerMapOnBounds();
        }
      });

      SupportMapFragment fragment = new SupportMapFragment();
      getChildFragmentManager().beginTransaction().add(R.id.frame_google_map, fragment).commit();
      // onMapReady is called back later, so no map field may be used before then.
      fragment.getMapAsync(this);
    }
  }

  @Override public void onMapReady(GoogleMap result) {
    googleMap = result;

    googleMap.setMaxZoomPreference(19f);
    googleMap.getUiSettings().setMapToolbarEnabled(false);
    googleMap.getUiSettings().setZoomControlsEnabled(true);

    clusterManager = new ClusterManager<T>(getContext(), googleMap);
    clusterManager.setRenderer(getRenderer());

    // The cluster manager needs camera-idle events to recluster when the zoom changes.
    googleMap.setOnCameraIdleListener(clusterManager);
    googleMap.setOnMarkerClickListener(clusterManager);
    googleMap.setOnInfoWindowClickListener(clusterManager);
    clusterManager.setOnClusterClickListener(this);
    clusterManager.setOnClusterItemClickListener(this);
    clusterManager.setOnClusterInfoWindowClickListener(this);
    clusterManager.setOnClusterItemInfoWindowClickListener(this);

    // Markers are loaded last, so subclasses can rely on googleMap and clusterManager being set.
    loadMapMarkers();
  }

  protected abstract ClusterRenderer<T> getRenderer();

  protected abstract void loadMapMarkers();

  protected void centerMapOnBounds() {
    if (boundsBuilder != null) {
      try {
        LatLngBounds bounds = boundsBuilder.build();
        // The 120 px padding keeps edge markers off the screen border. build() throws when no
        // point has been included, and that case is caught and logged.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120));
      } catch (Exception e) {
        LogUtils.e("Unable to center map on location", e);
      }
    }
  }

  protected void showEmptyDialog(String message) {
    DialogUtil.getDialogBuilder(getContext())
        .setMessage(message)
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .create()
        .show();
  }

  /**
   * Returning false here and in onClusterClick lets the cluster manager's default click handling
   * go on.
   */
  @Override public boolean onClusterItemClick(T item) {
    return false;
  }

  @Override public boolean onClusterClick(Cluster<T> cluster) {
    return false;
  }

  @Override public void onClusterInfoWindowClick(Cluster<T> cluster) {

  }

  /**
   * False means this base registers no broadcast receivers, and MojoChatFragment overrides it to
   * true.
   */
  @Override protected boolean hasBroadcasts() {
    return false;
  }
}
