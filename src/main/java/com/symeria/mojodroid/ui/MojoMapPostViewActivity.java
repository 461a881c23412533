/*
 * Hosts a PostViewFragment for one article. viewPost puts the article id into the intent, and
 * onCreate reads it back and adds the fragment to the container.
 */
package com.symeria.mojodroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.fragment.PostViewFragment;

public class MojoMapPostViewActivity extends MojoBaseActivity {

    /**
     * The id is stored as a long under the same key that onCreate reads.
     */
    public static void viewPost(Context context, long id) {
        final Intent intent = new Intent(context, MojoMapPostViewActivity.class);
        intent.putExtra("com.symeria.mojocorelib.extra.article_id", id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_post_view);

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing id yields -1, which is passed to the fragment unchanged.
        final long articleId = getIntent().getLongExtra("com.symeria.mojocorelib.extra.article_id", -1L);

        // Only on first creation: after recreation the fragment manager restores the fragment
        // already added, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            PostViewFragment postViewFragment = PostViewFragment.newInstance(articleId);
            final FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.frame_container, postViewFragment)
                    .commit();
        }
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
