/*
 * Shows posts as clustered map markers and offers a menu item that opens a date filter dialog.
 * loadMapMarkers fetches all post locations. The dialog's two callbacks fetch posts created after
 * a date or within a range. Each of the three paths passes a non-empty list to showMapMarkers,
 * which refills the cluster manager, centres the map and records the first and last creation
 * dates, so the next dialog opens preset to them. Tapping a marker's info window opens that post.
 */
package com.symeria.mojodroid.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.map.GetMapPostsTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapPost;
import com.symeria.mojodroid.data.tasks.postlocation.GetPostMapMarkerTask;
import com.symeria.mojodroid.ui.MojoMapPostViewActivity;
import com.symeria.mojodroid.ui.dialog.MapFilterDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.List;

public class MojoPostsMapFragment extends BaseMapFragment<MojoMapPost> implements MapFilterDialog.MapFilterListener {

    public static final String EXTRA_DATE_START = "date.start";
    public static final String EXTRA_DATE_END = "date.end";

    /**
     * Creation dates of the first and last posts last shown, read by list position. Both stay 0
     * until markers are shown, and both are handed to the filter dialog as its initial values.
     */
    private long dateStart;
    private long dateEnd;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call the filter menu item is never created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mojo_maps, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_item_map_filter) {
            showFilterDialog();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void showFilterDialog() {
        MapFilterDialog dialog = MapFilterDialog.newInstance(dateStart, dateEnd);
        // The fragment itself gets the dialog's choice, through onDateFilterSelected or
        // onDateRangeSelected.
        dialog.setListener(this);
        dialog.show(getChildFragmentManager(), MapFilterDialog.class.getSimpleName());
    }

    @Override
    public void onDateFilterSelected(long dateFrom) {
            // Fetches only markers for posts created after dateFrom and routes the list through
            // the same empty check as the range filter.
            GetPostMapMarkerTask.getMarkersAfter(getContext(), dateFrom, new SimpleTaskCallback() {
                @Override
                public void onTaskSuccess(Object result) {
                    showMapMarkers((List<MojoMapPost>) result);
                }

                public void showMapMarkers(List<MojoMapPost> markers) {
                    if (markers.size() > 0) {
                        MojoPostsMapFragment.this.showMapMarkers(markers);
                    } else {
                        // An empty filter result clears the drawn map before the notice appears,
                        // so markers from an earlier list stop showing.
                        googleMap.clear();
                        showEmptyDialog("No post locations available.");
                    }
                }
            }).run();
    }

    @Override
    public void onDateRangeSelected(long dateFrom, long dateTo) {
        // Fetches markers for posts created between dateFrom and dateTo.
        GetPostMapMarkerTask.getMarkersBetween(getContext(), dateFrom, dateTo, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                showMapMarkers((List<MojoMapPost>) result);
            }

            public void showMapMarkers(List<MojoMapPost> markers) {
                if (markers.size() > 0) {
                    MojoPostsMapFragment.this.showMapMarkers(markers);
                } else {
                    googleMap.clear();
                    showEmptyDialog("No post locations available.");
                }
            }
        }).run();
    }

    @Override
    protected void loadMapMarkers() {
        new GetMapPostsTask(getContext(), new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                showMapMarkers((List<MojoMapPost>) result);
            }

            public void showMapMarkers(List<MojoMapPost> markers) {
                if (markers.size() > 0) {
                    MojoPostsMapFragment.this.showMapMarkers(markers);
                } else {
                    // Unlike the two filter paths, an empty full load leaves the map as it is and
                    // only shows the notice.
                    showEmptyDialog("No post locations available.");
                }
            }
        }).run();
    }

    private void showMapMarkers(List<MojoMapPost> result) {
        try {
            // A filtered list replaces the markers shown before.
            clusterManager.clearItems();
            // A fresh builder makes the centring cover only this list's positions and not those
            // from earlier lists.
            boundsBuilder = new LatLngBounds.Builder();
            for (MojoMapPost mapPost : result) {
                boundsBuilder.include(mapPost.getPosition());
                clusterManager.addItem(mapPost);
            }
            centerMapOnBounds();

            // The values come from list order, not from a min or max. For example, creation times
            // 100, 50 and 200 give dateStart 100 and dateEnd 200. All callers pass a non-empty
            // list, so get(0) has an element.
            dateStart = result.get(0).getDateCreated();
            dateEnd = result.get(result.size() - 1).getDateCreated();

            clusterManager.cluster();
            // Each call installs a new PostMarkerRenderer after clustering.
            clusterManager.setRenderer(new PostMarkerRenderer(getContext(), googleMap, clusterManager));
        } catch (Exception e) {
            LogUtils.w("Unable to create map renderer", e);
        }
    }

    @Override
    protected ClusterRenderer<MojoMapPost> getRenderer() {
        return new PostMarkerRenderer(getContext(), googleMap, clusterManager);
    }

    @Override
    public void onClusterItemInfoWindowClick(MojoMapPost item) {
        // Opens the post viewer for the post id behind the tapped marker.
        MojoMapPostViewActivity.viewPost(getContext(), item.getPostId());
    }

    /**
     * Labels each single post marker with the post title as its title and the author name as its
     * snippet.
     */
    class PostMarkerRenderer extends DefaultClusterRenderer<MojoMapPost> {

        PostMarkerRenderer(Context context, GoogleMap map, ClusterManager<MojoMapPost> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(MojoMapPost item, MarkerOptions markerOptions) {
            configureMarker(item, markerOptions);
        }

        protected void configureMarker(MojoMapPost mapPost, MarkerOptions marker) {
            marker.title(mapPost.getPostTitle()).snippet(mapPost.getAuthorName());
        }

    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
