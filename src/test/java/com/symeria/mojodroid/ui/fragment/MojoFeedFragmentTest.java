/*
 * Tests the feed tab against posts published on the WordPress site. Eleven posts are created so
 * the first page cannot hold them all; the newest one gets an uploaded photo as its featured
 * media. The tests read rows through the StreamItemAdapter and wait with settleUntil, because
 * loading and image fetching run asynchronously. The helpers position and shows find post rows by
 * title and skip rows of any other view type.
 */
package com.symeria.mojodroid.ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.adapter.StreamItemAdapter;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J15: the feed tab shows the site's published posts a page at a time, with their photos'
 * thumbnails; its last row loads the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoFeedFragmentTest {

    @Test
    public void feedShowsTheNewestPostsAndItsLastRowLoadsTheNextPage() throws Exception {
        AppHost host = new AppHost();
        // another reporter publishes from their own device; the feed names them
        User writer = Fixtures.signIn(host.app);
        // Authenticates as the writer, with PasswordHashUtil.encrypt of the username as the
        // password.
        WpClientRetrofit client = new WpClientRetrofit(host.app.getString(R.string.mojo_base_url), writer.getUsername(),
                PasswordHashUtil.encrypt(writer.getUsername()), false);
        client.createPost(new Post().withTitle("Market day 1").withContent("<p>Stalls</p>").withStatus("publish")).execute();
        // Posts 2 to 10 follow post 1, and post 11 comes last, so post 1 is the oldest and the one
        // the first page leaves out.
        for (int i = 2; i <= 10; i++)
            client.createPost(new Post().withTitle("Market day " + i).withContent("<p>Stalls</p>").withStatus("publish")).execute();
        Post newest = client.createPost(new Post().withTitle("Market day 11").withContent("<p>Stalls</p>").withStatus("publish")).execute().body();
        // A blank 320 by 240 JPEG is written to the cache directory, to be uploaded as the newest
        // post's featured media.
        File photo = new File(host.app.getCacheDir(), "stalls.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Media image = client.createMedia(new Media().withPostId(newest.getId()), photo).execute().body();
        client.updatePost(new Post().withId(newest.getId()).withFeaturedMedia(image.getId())).execute();
        // Signs the app in as a new fixture user, so the feed is read by a reporter other than the
        // writer.
        Fixtures.signIn(host.app);

        host.launch();
        host.current().findViewById(R.id.btn_nav_feed).performClick();
        RecyclerView list = host.current().findViewById(R.id.recycler_view_stream_list);
        StreamItemAdapter feed = (StreamItemAdapter) list.getAdapter();
        // Eleven adapter items are one page of posts plus the row that loads more; the next
        // assertion checks that the newest post is in and the oldest is not.
        host.settleUntil(() -> feed.getItemCount() == 11);
        assertTrue(shows(feed, "Market day 11") && !shows(feed, "Market day 1"));
        // The newlines on both sides require the writer's name as a whole line of screen text.
        assertTrue(host.screenText().contains("\nAnn Reporter\n"));
        // the row of the post with a photo shows the photo's thumbnail
        int row = position(feed, "Market day 11");
        // Scrolls the row into view first, because findViewHolderForAdapterPosition returns null
        // for a row that is not bound.
        list.scrollToPosition(row);
        host.settle();
        ImageView thumbnail = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_stream_item_media);
        // Waits until the image loader sets a BitmapDrawable that holds a bitmap, not just a
        // placeholder.
        host.settleUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

        // Position 10 is the row after the ten posts, the one that loads the next page.
        list.scrollToPosition(10);
        host.tap("Load more");
        host.settleUntil(() -> shows(feed, "Market day 1"));
    }

    /** J15: a tap on the last row while a refresh is pending loads nothing, so the next tap still loads page 2. */
    @Test
    public void lastRowTappedDuringARefreshSkipsNoPage() throws Exception {
        AppHost host = new AppHost();
        Fixtures.signIn(host.app);
        for (int i = 1; i <= 11; i++)
            WpConfig.getAdminClient(host.app).createPost(new Post().withTitle("Harvest day " + i).withStatus("publish")).execute();
        host.launch();
        host.current().findViewById(R.id.btn_nav_feed).performClick();
        RecyclerView list = host.current().findViewById(R.id.recycler_view_stream_list);
        StreamItemAdapter feed = (StreamItemAdapter) list.getAdapter();
        host.settleUntil(() -> shows(feed, "Harvest day 11"));
        list.scrollToPosition(10);
        host.settle();

        // Starts a refresh from the menu; the last-row click right after it happens while that
        // refresh is pending.
        shadowOf(host.current()).clickMenuItem(R.id.menu_mojo_stream_refresh);
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        host.tap("Load more");
        // The oldest post can only come from page 2, so it appears only if the earlier click did
        // not use up the page.
        host.settleUntil(() -> shows(feed, "Harvest day 1"));
    }

    /**
     * True when some post row has this exact title.
     */
    private static boolean shows(StreamItemAdapter feed, String title) {
        return position(feed, title) >= 0;
    }

    /**
     * Returns the first position of view type 0 whose item title equals the given title, or -1.
     * getItem is only called on type 0 rows, so other rows are never read as posts.
     */
    private static int position(StreamItemAdapter feed, String title) {
        for (int i = 0; i < feed.getItemCount(); i++)
            if (feed.getItemViewType(i) == 0 && feed.getItem(i).title.equals(title))
                return i;
        return -1;
    }
}
