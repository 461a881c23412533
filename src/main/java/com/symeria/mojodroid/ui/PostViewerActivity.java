/*
 * Shows posts as swipeable pages: onCreate reads a starting position or an article id from the
 * intent, connects a ViewPager to a PostViewAdapter, and runs PostViewItemsTask to fetch the list
 * of ids. The callback fills the adapter with that list and then moves the pager to the requested
 * page. An article id takes precedence over a position.
 */
package com.symeria.mojodroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.adapter.PostViewAdapter;
import com.symeria.mojodroid.data.tasks.stream.PostViewItemsTask;

import java.util.List;

public class PostViewerActivity extends MojoBaseActivity {
    private ViewPager viewPager;
    private PostViewAdapter adapter;
    /**
     * -1 means no starting page was requested, so the pager stays on its first item.
     */
    private int postIndex = -1;
    /**
     * -1 means no article id was passed; it changes only when the intent carries the article id
     * extra.
     */
    private long articleId = -1;

    /**
     * Launches by position only and never sets the article id extra.
     */
    public static void start (Context context, int postIndex) {
        final Intent intent = new Intent(context, PostViewerActivity.class);
        intent.putExtra("com.symeria.mojocorelib.extra.post_index", postIndex);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_post_viewer);

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        postIndex = getIntent().getIntExtra("com.symeria.mojocorelib.extra.post_index", -1);
        if (getIntent().hasExtra("com.symeria.mojocorelib.extra.article_id"))
            articleId = getIntent().getLongExtra("com.symeria.mojocorelib.extra.article_id", -1);

        viewPager = (ViewPager) findViewById(R.id.view_pager_post_viewer);
        adapter = new PostViewAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        loadPostItems();
    }

    private void loadPostItems () {
        PostViewItemsTask task = new PostViewItemsTask(this, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess (Object items) {
                // The task result is cast, unchecked, to a list of post ids.
                onItemsLoaded((List<Long>) items);
            }

            public void onItemsLoaded (List<Long> items) {
                adapter.setData(items);
                // Converts the id into a page, e.g. items [10, 20, 30] with id 20 gives index 1;
                // an id missing from the list gives -1, so the pager is left where it is.
                if (articleId != -1)
                    postIndex = items.indexOf(articleId);
                if (postIndex != -1)
                    viewPager.setCurrentItem(postIndex);
            }
        });
        task.run();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        // Called after super so the closing screen uses these fade animations instead of the
        // default ones.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected boolean hasBroadcasts () {
        return false;
    }
}
