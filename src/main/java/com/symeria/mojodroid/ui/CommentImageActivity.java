/*
 * Shows a single comment image in its own screen. start passes the image URL as an extra under the
 * key "imageUrl". onCreate reads that same key, wraps the URL in a Media and adds a
 * PreviewImageFragment for it to the frame.
 */
package com.symeria.mojodroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojocorelib.ui.fragment.PreviewImageFragment;
import com.symeria.mojodroid.R;
import com.symeria.wp_api_v2_client_android.model.Media;

public class CommentImageActivity extends MojoBaseActivity {

    /**
     * Callers supply only a URL; this key must match the one read in onCreate.
     */
    public static void start(Context context, String imageUrl) {
        final Intent intent = new Intent(context, CommentImageActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString("imageUrl", imageUrl);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_image);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String imageUrl = getIntent().getStringExtra("imageUrl");
        // Only the source URL is set on this Media; no other fields are filled.
        final Media media = new Media();
        media.setSourceUrl(imageUrl);
        PreviewImageFragment fragment = PreviewImageFragment.newInstance(media);
        getSupportFragmentManager().beginTransaction().add(R.id.frame_comment_image, fragment).commit();
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
