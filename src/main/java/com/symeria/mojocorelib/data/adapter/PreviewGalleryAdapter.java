/*
 * Pages through media items in full screen, building a preview fragment per position: an image
 * viewer for "image" and a video player for "video" and "video_enc". The list comes from setData
 * or grows through addMediaItem, and both calls make the pager rebuild its pages. Fragments are
 * built lazily in getItem as the pager needs them.
 */
package com.symeria.mojocorelib.data.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;

import com.symeria.athena.utils.LogUtils;
import com.symeria.exoplayer.afroexo.ExoVideoFragment;
import com.symeria.mojocorelib.ui.fragment.PreviewImageFragment;
import com.symeria.wp_api_v2_client_android.model.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter showing image and video previews for media items
 */

public class PreviewGalleryAdapter extends FragmentStatePagerAdapter {

    private List<Media> mediaItems;

    public PreviewGalleryAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Media mi = mediaItems.get(position);
        Fragment fragment = null;
        // A null item or type is logged, and the method returns null. Other types, such as audio,
        // also fall through with fragment still null.
        if (mi == null || mi.origType == null) {
            LogUtils.w("Error reading media items! Item or type is null");
        } else if (mi.origType.equals("image")) {
            fragment = PreviewImageFragment.newInstance(mi);
        } else if (mi.origType.equals("video") || mi.origType.equals("video_enc")) {
            // Prefers the item's own origUri and falls back to getSourceUrl only when origUri is
            // null or empty.
            String url = !TextUtils.isEmpty(mi.origUri) ? mi.origUri : mi.getSourceUrl();
            fragment = ExoVideoFragment.newInstance(url, null, false);
        }
        return fragment;
    }

    public void setData(List<Media> mediaItems) {
        this.mediaItems = mediaItems;
        notifyDataSetChanged();
    }

    public void addMediaItem(Media mediaItem) {
        // Creates the list on first use, so adding works even if setData was never called or was
        // given null.
        if (mediaItems == null) {
            mediaItems = new ArrayList<>();
        }
        mediaItems.add(mediaItem);
        notifyDataSetChanged();
    }

    public Media getMediaItem(int position) {
        return mediaItems.get(position);
    }

    @Override
    public int getCount() {
        return mediaItems == null ? 0 : mediaItems.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged the
        // pager drops all pages and asks getItem again. Without it, pages could keep showing old
        // items after the list changes.
        return PagerAdapter.POSITION_NONE;
    }
}
