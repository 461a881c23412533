/*
 * Displays a post's attached media, skipping the first entry of the list, as rows that each show a
 * thumbnail, a short caption and a tinted type icon. Every index into the list is shifted by one:
 * getItemCount reports size minus one, and onBindViewHolder and getItemId read position + 1.
 * Images go through loadMedia, which sends paths starting with "http" to ImageUtil and other paths
 * to ImageThumbTask. Videos use VideoThumbTask when a local origUri exists; otherwise a thumbnail
 * URL is built from the source URL and loaded with Picasso. setData swaps in a new list and
 * redraws everything.
 */
package com.symeria.mojodroid.data.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.symeria.athena.tasks.media.ImageThumbTask;
import com.symeria.athena.tasks.media.VideoThumbTask;
import com.symeria.athena.utils.ImageUtil;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.data.adapter.BaseMediaAdapter;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.adapter.viewholder.PostViewMediaHolder;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles attached media images, video and audio
 */
public class PostViewMediaAdapter extends BaseMediaAdapter<PostViewMediaHolder> {
    /**
     * Holds the full list, including the first entry that is never shown. setData replaces this
     * reference with the caller's own list.
     */
    private List<Media> mediaList = new ArrayList<>();
    private int thumbSize;

    public PostViewMediaAdapter(Context context) {
        super(context);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.media_thumb_article_grid_size);
        // RecyclerView matches rows across notifyDataSetChanged by id, and getItemId takes each id
        // from Media.rowId, so rowIds should be distinct.
        setHasStableIds(true);
    }

    @Override
    public PostViewMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_post_view_media, parent, false);
        return new PostViewMediaHolder(view);
    }

    @Override
    public void onBindViewHolder(PostViewMediaHolder holder, int position) {
        // We skip the first item
        Media media = mediaList.get(position + 1);
        // A value of -1 means origType matched none of the three branches, so the type icon is
        // left untouched. origType must be non-null because equals is called on it.
        int mediaTypeIcon = -1;

        if (media.origType.equals("image")) {
            // Uses the original URI when it is present and falls back to the server source URL
            // when it is null or empty.
            String origUri = !TextUtils.isEmpty(media.origUri)
                    ? media.origUri
                    : media.getSourceUrl();

            loadMedia(holder.imageView, origUri);

            // Any text set here is overwritten by the truncating caption block at the end of the
            // method.
            if (media.getCaption() != null && !TextUtils.isEmpty(media.getCaption().getRaw())) {
                holder.textView.setText(media.getCaption().getRaw());
                holder.textView.setVisibility(View.VISIBLE);
            }

            mediaTypeIcon = R.drawable.ic_image_black_24dp;
        } else if (media.origType.equals("video")) {
            if (!TextUtils.isEmpty(media.origUri)) {
                VideoThumbTask videoThumbTask = new VideoThumbTask(context, media.origUri, holder.imageView, holder.progressView);
                videoThumbTask.run();
            } else {
                String url = "";
                if (!media.getSourceUrl().contains(holder.itemView.getContext().getString(R.string.mojo_media_cdn_host))) {
                    String[] split = media.getSourceUrl().split("/");

                    String id = split[split.length - 2];

                    String fileName = split[split.length - 1];
                    int i = fileName.lastIndexOf(".");

                    fileName = fileName.substring(0, i) + "-00001.png";

                    url = "http://" + holder.itemView.getContext().getString(R.string.mojo_media_cdn_host) + "/" + id + "/" + fileName;
                } else {
                    // For a source on the CDN host, the URL is cut at the last dot, every "mpd" in
                    // the remainder is removed, and "-00001.png" is appended. For example,
                    // ".../v/clip.mp4" becomes ".../v/clip-00001.png".
                    int i = media.getSourceUrl().lastIndexOf(".");

                    String baseUrl = media.getSourceUrl().substring(0, i);
                    baseUrl = baseUrl.replace("mpd", "");
                    url = baseUrl + "-00001.png";
                }
                Picasso.with(holder.itemView.getContext())
                        .load(url)
                        .placeholder(R.drawable.placeholder)
                        .into(holder.imageView);
            }

            if (media.getCaption() != null && !TextUtils.isEmpty(media.getCaption().getRaw())) {
                holder.textView.setText(media.getCaption().getRaw());
                holder.textView.setVisibility(View.VISIBLE);
            }

            mediaTypeIcon = R.drawable.ic_movie_creation_black_24dp;
        } else if (media.origType.equals("audio")) {
            // The audio branch sets the text without changing visibility; the final caption block
            // decides whether the text shows.
            if (media.getCaption() != null && !TextUtils.isEmpty(media.getCaption().getRaw())) {
                holder.textView.setText(media.getCaption().getRaw());
            }
            mediaTypeIcon = R.drawable.ic_headset_black_24dp;
        }

        if (mediaTypeIcon != -1) {
            // upload state 1 = uploaded, 2 = failed
            int color = (media.uploadState == 1 ? android.R.color.holo_green_light : (media.uploadState == 2 ? android.R.color.holo_red_light : android.R.color.white));
            holder.ivType.setImageDrawable(ResourceUtil.getDrawableTinted(context.getResources(), mediaTypeIcon, color));
        }

        // Shows at most the first 20 characters. A 35-character caption shows characters 0–19, and
        // a 12-character caption shows in full. Hiding the view in the else branch also clears a
        // recycled holder's old caption.
        if (media.getCaption() != null && !TextUtils.isEmpty(media.getCaption().getRaw())) {
            String captionText = media.getCaption().getRaw();
            int cutOff = captionText.length() > 20 ? 20 : captionText.length();
            String caption = captionText.substring(0, cutOff);
            holder.textView.setText(caption);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }
    }

    /**
     * A null list is tolerated by getItemCount, which then reports 0 rows.
     */
    public void setData(List<Media> data) {
        this.mediaList = data;
        notifyDataSetChanged();
    }

    public List<Media> getData() {
        return this.mediaList;
    }

    @Override
    public int getItemCount() {
        // Subtracts one for the skipped first entry, so a list of one item gives no rows.
        return mediaList == null || mediaList.isEmpty() ? 0 : mediaList.size() - 1;
    }

    @Override
    public long getItemId(int position) {
        // Applies the same +1 offset as onBindViewHolder, so ids line up with the items that are
        // actually bound.
        return mediaList.get(position + 1).rowId;
    }

    /**
     * path must be non-null. The "http" prefix test matches https URLs too, and everything else is
     * treated as a local path.
     */
    private void loadMedia(final ImageView imageView, final String path) {
        int maxWidthOrHeight = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.post_view_image_height);
        if (path.startsWith("http")) {
            loadRemoteImage(imageView, path, maxWidthOrHeight);
        } else {
            loadLocalThumb(imageView, path, maxWidthOrHeight);
        }
    }

    // This is meant only for remote images
    private void loadRemoteImage(final ImageView imageView, final String path, int maxWidthOrHeight) {

        ImageUtil.loadImage(imageView.getContext(), imageView, null, path);
    }

    /**
     * Builds a thumbnail for a local file, passing the limit from post_view_image_height and
     * whether the extension maps to an image MIME type.
     */
    private void loadLocalThumb(final ImageView imageView, final String path, int maxWidthOrHeight) {
        // The type comes from the file's extension; if it is unknown, isImageMedia stays false.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        boolean isImageMedia = false;
        if (mimeType != null) {
            isImageMedia = MimeUtil.isImageMedia(mimeType);
        }
        ImageThumbTask imageThumbTask = new ImageThumbTask(
                imageView.getContext(),
                path,
                imageView,
                null,
                maxWidthOrHeight,
                isImageMedia
        );
        imageThumbTask.run();
    }


}
