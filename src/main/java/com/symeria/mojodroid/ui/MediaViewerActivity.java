/*
 * Pages through a media list with a caption below the pager and a position title. Both start
 * methods pack a list and a start index into the intent, and onCreate reads them back with the
 * same keys into a PreviewGalleryAdapter. updatePageInfo refreshes the title and caption at start
 * and on each page selection, so both fields must be set before it runs.
 */
package com.symeria.mojodroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.symeria.athena.ui.ViewPagerFixed;
import com.symeria.mojocorelib.data.adapter.PreviewGalleryAdapter;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojodroid.R;
import com.symeria.wp_api_v2_client_android.model.Media;

import java.util.ArrayList;

public class MediaViewerActivity extends MojoBaseActivity {

    /**
     * Set in onCreate and read by updatePageInfo on each page change.
     */
    private TextView           captionView;
    private PreviewGalleryAdapter adapter;

    public static void start(Context context, ArrayList<Media> mediaList, int position) {
        final Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putParcelableArrayListExtra("com.symeria.mojocorelib.extra.media_item_list", mediaList);
        intent.putExtra("com.symeria.mojocorelib.extra.media_item_position", position);
        context.startActivity(intent);
    }

    /**
     * Wraps the single item in a one-element list starting at index 0, so the title reads "1 of
     * 1".
     */
    public static void start(Context context, Media media) {
        final ArrayList<Media> mediaList = new ArrayList<>();
        mediaList.add(media);

        final Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putParcelableArrayListExtra("com.symeria.mojocorelib.extra.media_item_list", mediaList);
        intent.putExtra("com.symeria.mojocorelib.extra.media_item_position", 0);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_viewer);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        final ArrayList<Media> mediaList = getIntent().getParcelableArrayListExtra("com.symeria.mojocorelib.extra.media_item_list");
        // A missing index defaults to the first page.
        final int position = getIntent().getIntExtra("com.symeria.mojocorelib.extra.media_item_position", 0);

        captionView = (TextView) findViewById(R.id.tv_post_media_caption);

        final ViewPagerFixed viewPager = (ViewPagerFixed) findViewById(R.id.view_pager_view_media);
        adapter = new PreviewGalleryAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Data is loaded before setCurrentItem so the pager has pages to move to.
        adapter.setData(mediaList);
        viewPager.setCurrentItem(position);
        // Called directly so the title and caption are filled even when setCurrentItem does not
        // move the pager, as with a start index of 0.
        updatePageInfo(position);
    }

    private void updatePageInfo(int position) {
        // Position is zero-based, so index 2 in a five-item adapter shows "Media: 3 of 5".
        setToolbarTitle("Media: " + (position + 1) + " of " + adapter.getCount());

        final Media mediaItem = adapter.getMediaItem(position);

        // The caption shows only when it exists with non-empty raw text; otherwise it is cleared
        // and set GONE so it takes no space.
        if (mediaItem.getCaption() != null && !TextUtils.isEmpty(mediaItem.getCaption().getRaw())) {
            captionView.setText(mediaItem.getCaption().getRaw());
            captionView.setVisibility(View.VISIBLE);
        } else {
            captionView.setText("");
            captionView.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
