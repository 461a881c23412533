/*
 * Shows users as clustered map markers, with a refresh button that asks for fresh locations first.
 * A refresh puts up a blocking progress dialog and runs SendUserLocationNotifTask. When that task
 * succeeds it calls loadMapMarkers, which fetches users with GetMapUsersTask. Both tasks share the
 * progressDialog field: a failure of either one dismisses it, and a successful fetch also
 * dismisses it, then clears the map and shows the markers or an empty notice. Each marker shows
 * the user's author name and a formatted time.
 */
package com.symeria.mojodroid.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.utils.DateUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.map.GetMapUsersTask;
import com.symeria.mojodroid.aws.dynamodb.map.SendUserLocationNotifTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Date;
import java.util.List;

public class MojoUsersMapFragment extends BaseMapFragment<MojoMapUser> {

    /**
     * Null until the first refresh. The field keeps the last dialog after dismissal, so a later
     * loadMapMarkers dismisses it again.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mojo_map_users, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.btn_map_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserLocations();
            }
        });
    }

    /**
     * Shows a modal, non-cancelable dialog. The handler in loadMapMarkers dismisses it, or a
     * failure of either task.
     */
    private void updateUserLocations() {
        // Each refresh tap creates a new dialog and overwrites the field.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Updating map. Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new SendUserLocationNotifTask(getContext(), new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                // The Boolean result is passed along, but reloadMarkers ignores it and always
                // reloads the markers.
                reloadMarkers((Boolean) result);
            }

            public void reloadMarkers(Boolean success) {
                loadMapMarkers();
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                super.onTaskFailure(task, errorMessage);
                // When the notify task fails, only the dialog closes and the current markers stay
                // on the map.
                progressDialog.dismiss();
            }
        }).run();
    }

    @Override
    protected ClusterRenderer<MojoMapUser> getRenderer() {
        return new UserMarkerRenderer(getContext(), googleMap, clusterManager);
    }

    @Override
    protected void loadMapMarkers() {
        new GetMapUsersTask(getActivity(), new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                handleUserLocations((List<MojoMapUser>) result);
            }

            public void handleUserLocations(List<MojoMapUser> list) {
                // The map is cleared before the size check, so an empty result leaves it blank
                // behind the notice.
                googleMap.clear();

                // The null check covers loads that run before any refresh has created a dialog.
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }

                if (list.size() > 0) {
                    showUserMarkers(list);
                } else {
                    showEmptyDialog("No user locations available.");
                }
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                super.onTaskFailure(task, errorMessage);
                if (null != progressDialog) {
                    progressDialog.dismiss();
                }
            }
        }).run();
    }

    private void showUserMarkers(List<MojoMapUser> list) {
        try {
            // Clearing first makes a reload replace the earlier users instead of adding to them.
            clusterManager.clearItems();
            boundsBuilder = new LatLngBounds.Builder();
            for (MojoMapUser mapUser : list) {
                boundsBuilder.include(mapUser.getPosition());
                clusterManager.addItem(mapUser);
            }
            centerMapOnBounds();

            clusterManager.cluster();
            // Each call installs a new UserMarkerRenderer after clustering.
            clusterManager.setRenderer(new UserMarkerRenderer(getContext(), googleMap, clusterManager));
        } catch (Exception e) {
            LogUtils.w("Unable to create map renderer", e);
        }
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MojoMapUser item) {
        // do nothing
    }


    /**
     * Labels each single user marker with the author name and the time of the stored timestamp.
     */
    class UserMarkerRenderer extends DefaultClusterRenderer<MojoMapUser> {

        UserMarkerRenderer(Context context, GoogleMap map, ClusterManager<MojoMapUser> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MojoMapUser item, MarkerOptions markerOptions) {
            configureMarker(item, markerOptions);
        }

        protected void configureMarker(MojoMapUser mapUser, MarkerOptions marker) {
            // The timestamp becomes a Date through its millisecond constructor, so it is read as
            // milliseconds since the epoch before it is formatted with the pattern shown.
            marker.title(mapUser.getAuthorName())
                    .snippet(DateUtil.formatDateToString(new Date(mapUser.getTimeStamp()), "h:mm a, d MMM yyyy"));
        }

    }

}
