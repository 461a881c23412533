/*
 * Checks the posts map tab. The test writes a map row in DynamoDB for a post from three days ago
 * and publishes a second post with only latitude and longitude meta. It expects markers for both,
 * then applies the day filter, which keeps only the new post. Next it sets a custom range of today
 * to today and opens the new post from its marker's info window. The map and marker helpers are
 * package-visible.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapPost;
import com.symeria.mojodroid.ui.fragment.MojoPostsMapFragment;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostsMapTest {

    /** J20: the posts map tab shows the site's posts from DynamoDB, the day filter and a range of days narrow them, a marker opens its post. */
    @Test
    public void mapShowsPostsFiltersByDateAndOpensAPost() throws Exception {
        AppHost host = new AppHost();
        Fixtures.signIn(host.app);
        long now = System.currentTimeMillis();
        // the site keeps a map row for each published post that has a location: one of three days ago,
        published(host, "Market fire", 9.4, -0.85, now - 3 * 86_400_000L);
        // and one that is published now, as the app publishes it
        WpClientRetrofit client = WpConfig.getAdminClient(host.app);
        // The test writes no map row for this post, so its marker can only come from the location
        // meta added below.
        long flood = client.createPost(new Post().withTitle("Flood in Kumasi").withContent("<p>Flood in Kumasi text</p>")
                .withStatus("publish")).execute().body().getId();
        client.createPostMeta(flood, new Meta().withKey("az_latitude").withValue("6.69")).execute();
        client.createPostMeta(flood, new Meta().withKey("az_longitude").withValue("-1.62")).execute();
        MojoNavActivity nav = (MojoNavActivity) host.launch();

        nav.findViewById(R.id.btn_nav_map_posts).performClick();
        host.settle();
        // The same GoogleMap instance is kept, so the marker checks after each filter read its
        // current markers.
        GoogleMap map = map(nav, MojoPostsMapFragment.class);
        marker(map, "Market fire");
        marker(map, "Flood in Kumasi");

        shadowOf(nav).clickMenuItem(R.id.menu_item_map_filter);
        host.settle();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.btn_map_filter_day)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_map_filter_ok).performClick();
        host.settle();
        marker(map, "Flood in Kumasi");
        // After the day filter, no shown marker may carry the older post's title.
        for (Marker shown : map.getMarkers())
            assertNotEquals("Market fire", shown.getTitle());

        // a range of days holds the posts of its whole first day, those of earlier hours included
        shadowOf(nav).clickMenuItem(R.id.menu_item_map_filter);
        host.settle();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((RadioButton) filter.findViewById(R.id.btn_map_filter_custom)).performClick();
        // Both the start and end pickers are confirmed at their initial day, today, so the range
        // is a single day that still contains the post published earlier in it.
        for (int field : new int[]{R.id.v_layout_map_filter_start, R.id.v_layout_map_filter_end}) {
            filter.findViewById(field).performClick();
            host.settle();
            // the picker opens on today
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.settle();
        }
        filter.findViewById(R.id.btn_map_filter_ok).performClick();
        host.settle();

        // marker throws if the post is missing after the range filter, and a click on its info
        // window opens the post view.
        map.clickInfoWindow(marker(map, "Flood in Kumasi"));
        host.settle();
        assertTrue(host.current() instanceof MojoMapPostViewActivity);
        assertTrue(host.screenText(), host.screenText().contains("Flood in Kumasi text"));
    }

    /**
     * Creates a published WordPress post and writes its map row directly to DynamoDB, with the
     * site, post id, title, position and creation time in milliseconds.
     */
    private static void published(AppHost host, String title, double latitude, double longitude, long date) throws Exception {
        Post post = WpConfig.getAdminClient(host.app).createPost(new Post().withTitle(title).withContent("<p>" + title + " text</p>")
                .withStatus("publish")).execute().body();
        MojoMapPost row = new MojoMapPost();
        row.setMojoSite(host.app.getString(R.string.aws_dynamodb_mojo_site));
        row.setPostId(post.getId());
        row.setPostTitle(title);
        row.setAuthorName("mojoadmin");
        row.setLatitude(latitude);
        row.setLongitude(longitude);
        row.setDateCreated(date);
        new DynamoDBMapper(null).save(row);
    }

    /** The map that a tab of the main screen shows. */
    static GoogleMap map(MojoNavActivity nav, Class<? extends Fragment> tabType) {
        // A one-element array lets the lambda store the map. If no tab of the given type exists,
        // the result stays null.
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment tab : nav.getSupportFragmentManager().getFragments())
            if (tabType.isInstance(tab))
                ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.frame_google_map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through the main looper, so the looper is idled to run the
        // callback before the map is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The marker that has this title. */
    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        // Throwing AssertionError makes a missing marker fail the test with its title in the
        // message.
        throw new AssertionError("no marker " + title);
    }
}
