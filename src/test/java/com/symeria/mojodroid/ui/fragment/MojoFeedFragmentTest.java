package com.symeria.mojodroid.ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.SignIn;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J15: the feed tab shows the site's published posts a page at a time; its last row loads the
 * next page.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoFeedFragmentTest {

    @Test
    public void feedShowsTheNewestPostsAndItsLastRowLoadsTheNextPage() throws Exception {
        AppHost host = new AppHost();
        User writer = SignIn.reporter(host, "Kofi Writer");
        WpClientRetrofit client = WpConfig.getClient(host.app, writer.getUsername(), PasswordHashUtil.encrypt(writer.getUsername()));
        client.createPost(new Post().withTitle("Market day 1").withContent("<p>Stalls</p>").withStatus("publish")).execute();
        Thread.sleep(1100);
        for (int i = 2; i <= 11; i++)
            client.createPost(new Post().withTitle("Market day " + i).withContent("<p>Stalls</p>").withStatus("publish")).execute();
        SignIn.reporter(host, "Ann Reporter");

        host.launch();
        host.current().findViewById(R.id.btn_nav_feed).performClick();
        RecyclerView list = host.current().findViewById(R.id.recycler_view_stream_list);
        host.settleUntil(() -> list.getAdapter().getItemCount() == 11);
        assertTrue(host.screenText(), host.screenText().contains("Market day 11\nKofi Writer"));

        list.scrollToPosition(10);
        host.settle();
        assertFalse(host.screenText().contains("Market day 1\n"));
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        host.settleUntil(() -> list.getAdapter().getItemCount() > 11 || !host.screenText().contains("Load more"));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle();
        assertTrue(host.screenText(), host.screenText().contains("Market day 1\nKofi Writer"));
    }
}
