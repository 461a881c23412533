/*
 * Shows the media thumbnails of one article in a small list. Each Media item is routed by its
 * origType: image URIs that start with "http" go through the remote resize loader, other images
 * load from local storage, and both "video" and "video_enc" get a video-frame thumbnail. A small
 * icon marks images or videos. Any exception while binding is reported to Firebase crash reporting
 * instead of ending the list. Ids come from each item's rowId, and setData replaces the list.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symeria.mojocorelib.R;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.google.firebase.crash.FirebaseCrash;

import java.util.List;

public class ArticleListMediaThumbAdapter extends BaseMediaAdapter<ArticleListMediaThumbAdapter.ThumbHolder> {

    private List<Media> media;
    private int thumbSize;

    public ArticleListMediaThumbAdapter(Context context) {
        super(context);
        // The thumbnail size is read once, in pixels, and used for both local and remote images.
        this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.article_list_media_thumb_size);

        setHasStableIds(true);
    }


    @Override
    public ArticleListMediaThumbAdapter.ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_article_list_media_thumb, parent, false);
        return new ArticleListMediaThumbAdapter.ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleListMediaThumbAdapter.ThumbHolder holder, int position) {

        Media thisMedia = media.get(position);

        try {
            if (thisMedia.origType.equals("image")) {
                // The prefix test matches both http and https URLs; anything else is treated as a
                // local path.
                if (thisMedia.origUri.startsWith("http")) {
                    loadExtMedia(thisMedia.origUri, holder.imageView, holder.progressView, thumbSize);
                } else {
                    loadImageThumb(thisMedia.origUri, holder.imageView, holder.progressView, thumbSize);
                }

                holder.mediaType.setImageResource(R.drawable.ic_camera_alt_black_24dp);

            } else if (thisMedia.origType.equals("video") || thisMedia.origType.equals("video_enc")) {
                loadVideoThumb(thisMedia.origUri, holder.imageView, holder.progressView);
                holder.mediaType.setImageResource(R.drawable.ic_videocam_black_24dp);

            }
        } catch (Exception e) {
            // The holder is left in whatever state it reached, and the original exception is kept
            // as the cause of the report.
            FirebaseCrash.report(new Exception("Unable to create PostList ViewHolder", e));
        }

    }

    @Override
    public int getItemCount() {
        return media == null ? 0 : media.size();
    }

    @Override
    public long getItemId(int position) {
        return media.get(position).rowId;
    }

    public void setData(List<Media> newMedia) {
        this.media = newMedia;
        notifyDataSetChanged();
    }

    /**
     * Looks up the thumbnail, type icon and progress views once, so binding does not search the
     * layout again.
     */
    public class ThumbHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public ImageView mediaType;
        public View progressView;

        public ThumbHolder(View itemView) {
            super(itemView);

            mediaType = (ImageView) itemView.findViewById(R.id.iv_media_type);
            imageView = (ImageView) itemView.findViewById(R.id.iv_media_thumb);
            progressView = itemView.findViewById(R.id.v_progress_media);
        }
    }


}
