/*
 * Shows a feed of posts, newest-first by the items' own ordering, optionally followed by one "load
 * more" footer row when the response reports further pages. getItemCount, getItemViewType and
 * getItemId all treat the last position as the footer when hasMoreItems is set: view type 1 is the
 * footer and 0 is a post. Binding a post resets reused views, then fills the title, date, author,
 * attachment indicators, comment count, author image and a 150x150 thumbnail loaded with Picasso.
 * setLoadingPosts changes only the footer text between "loading" and "load more".
 */
package com.symeria.mojodroid.data.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.mojodroid.R;
import com.symeria.wp_api_v2_client_android.model.dto.PostFeedResponseDto;
import com.symeria.wp_api_v2_client_android.model.dto.PostStreamItem;
import com.symeria.wp_api_v2_client_android.util.DataConverters;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class
        StreamItemAdapter extends RecyclerView.Adapter<StreamItemAdapter.StreamItemHolder> {
    /**
     * With Locale.US, month and weekday names are in English. "kk" counts hours 1–24, so midnight
     * prints as 24:mm. Both formatters are static and shared by every instance.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.US);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("EEEE kk:mm", Locale.US);

    private Context context;
    /**
     * Null until setData is called; getItemCount returns 0 while it is null.
     */
    private List<PostStreamItem> streamItems;
    /**
     * Set by setData when currentPage < maxPages. It adds the footer row as the last position.
     */
    private boolean hasMoreItems;
    /**
     * Only affects which text the footer shows.
     */
    private boolean loadingPosts = false;

    public StreamItemAdapter(Context context) {
        this.context = context;

        setHasStableIds(true);
    }

    @Override
    public StreamItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // View type 0 inflates a post row and anything else inflates the footer. StreamItemHolder
        // looks up ids from both layouts, so fields for views missing from the inflated layout
        // stay null.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_stream_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_stream_load_more, parent, false);
        }
        return new StreamItemHolder(v);
    }

    @Override
    public void onBindViewHolder(StreamItemHolder holder, int position) {
        // The footer binding touches only loadingView, the one holder field present in the footer
        // layout.
        if (getItemViewType(position) == 1) {
            if (loadingPosts) {
                holder.loadingView.setText(holder.itemView.getResources().getString(R.string.post_stream_loading_items));
            } else {
                holder.loadingView.setText(holder.itemView.getResources().getString(R.string.post_stream_load_more));
            }
        } else if (getItemViewType(position) == 0) {
            // Holders are recycled, so the background, images and texts are reset first. The
            // background may then be switched to the own-post style below.
            holder.itemView.setBackgroundResource(R.drawable.bg_item_article_list);
            holder.authorImageView.setImageBitmap(null);
            holder.mediaView.setImageBitmap(null);
            holder.authorView.setText("");
            holder.dateView.setText("");

            PostStreamItem streamItem = streamItems.get(position);
            // The title is parsed as HTML so that entities and markup in the stored title render
            // as text.
            holder.titleView.setText(Html.fromHtml(streamItem.title));

            if (!TextUtils.isEmpty(streamItem.date)) {
                long createdAtEpoch = DataConverters.convertWpDateToLong(streamItem.date);
                // Both parts come from the same instant and are joined with ", ": the
                // day-month-year part, then the weekday and time.
                String formattedDate = dateFormat.format(new Date(createdAtEpoch)) + ", " + timeFormat.format(new Date(createdAtEpoch));
                holder.dateView.setText(formattedDate);
            }
            // Posts whose author id equals the stored user id are labelled "You", shown in italics
            // and given the alternate background.
            if (WordpressPreferenceHelper.with(context).getWordPressUserId() == streamItem.author) {
                holder.authorView.setText("You");
                holder.authorView.setTypeface(holder.authorView.getTypeface(), Typeface.ITALIC);
                holder.itemView.setBackgroundResource(R.drawable.bg_item_article_list_me);
            } else {
                holder.authorView.setText(streamItem.author_name);
            }
            // Becomes true if any of the image, video, audio or location indicators is shown. The
            // whole indicator container is hidden when none is.
            boolean attachmentPresent = false;

            TextView imageCountView = (TextView) holder.indicatorsView.findViewById(R.id.tv_stream_item_image_count);
            View imageCountIcon = holder.indicatorsView.findViewById(R.id.iv_stream_item_image_count);
            // The counts are strings; null or empty hides both the number and its icon.
            if (!TextUtils.isEmpty(streamItem.image_count)) {
                imageCountView.setText(streamItem.image_count);
                imageCountView.setVisibility(View.VISIBLE);
                imageCountIcon.setVisibility(View.VISIBLE);
                attachmentPresent = true;
            } else {
                imageCountView.setVisibility(View.GONE);
                imageCountIcon.setVisibility(View.GONE);
            }

            TextView videoCountView = (TextView) holder.indicatorsView.findViewById(R.id.tv_stream_item_video_count);
            View videoCountIcon = holder.indicatorsView.findViewById(R.id.iv_stream_item_video_count);
            if (!TextUtils.isEmpty(streamItem.video_count)) {
                videoCountView.setText(streamItem.video_count);
                videoCountView.setVisibility(View.VISIBLE);
                videoCountIcon.setVisibility(View.VISIBLE);
                attachmentPresent = true;
            } else {
                videoCountView.setVisibility(View.GONE);
                videoCountIcon.setVisibility(View.GONE);
            }

            TextView audioCountView = (TextView) holder.indicatorsView.findViewById(R.id.tv_stream_item_audio_count);
            View audioCountIcon = holder.indicatorsView.findViewById(R.id.iv_stream_item_audio_count);
            if (!TextUtils.isEmpty(streamItem.audio_count)) {
                audioCountView.setText(streamItem.audio_count);
                audioCountView.setVisibility(View.VISIBLE);
                audioCountIcon.setVisibility(View.VISIBLE);
                attachmentPresent = true;
            } else {
                audioCountView.setVisibility(View.GONE);
                audioCountIcon.setVisibility(View.GONE);
            }

            View locationView = holder.indicatorsView.findViewById(R.id.iv_stream_item_location);
            // Location shows only an icon, with no count text.
            if (!TextUtils.isEmpty(streamItem.location_count)) {
                locationView.setVisibility(View.VISIBLE);
                attachmentPresent = true;
            } else {
                locationView.setVisibility(View.GONE);
            }

            if (attachmentPresent) {
                holder.indicatorsView.setVisibility(View.VISIBLE);
            } else {
                holder.indicatorsView.setVisibility(View.GONE);
            }

            if (streamItem.commentCount > 0) {
                // The plural resource picks its wording from commentCount, which is also passed as
                // the format argument.
                holder.commentsView.setText(context.getResources().getQuantityString(R.plurals.post_stream_item_comments, streamItem.commentCount, streamItem.commentCount));
                holder.commentsView.setVisibility(View.VISIBLE);
            } else {
                holder.commentsView.setVisibility(View.GONE);
            }

            // The author image is a bitmap already held on the item, so it is set directly without
            // a network load.
            if (streamItem.authorImage != null) {
                holder.authorImageView.setImageBitmap(streamItem.authorImage);
                holder.authorImageView.setVisibility(View.VISIBLE);
            } else {
                holder.authorImageView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(streamItem.media_url)) {
                // Asks for the server's 150x150 variant by inserting a suffix before the
                // extension. For example, ".../photo.jpg" becomes ".../photo-150x150.jpg". ".jpeg"
                // does not contain ".jpg", so the two replacements do not overlap. Each replace
                // acts on every occurrence in the URL.
                String mediaUrl = streamItem.media_url.replace(".png", "-150x150.png")
                        .replace(".jpg", "-150x150.jpg")
                        .replace(".jpeg", "-150x150.jpeg");

                Picasso.with(context)
                        .load(mediaUrl)
                        .noFade()
                        .into(holder.mediaView);
                holder.mediaView.setVisibility(View.VISIBLE);
            } else {
                holder.mediaView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one extra position for the footer when more pages exist, and returns 0 before any
        // data is set.
        return streamItems != null ? (hasMoreItems ? streamItems.size() + 1 : streamItems.size()) : 0;
    }

    @Override
    public long getItemId(int position) {
        // The footer gets a constant id so it stays the same row across refreshes; post rows use
        // PostStreamItem.id.
        return hasMoreItems && position == getItemCount() - 1 ? 463728 : streamItems.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return hasMoreItems && position == getItemCount() - 1 ? 1 : 0;
    }

    /**
     * Keeps the response's own list and sorts it in place, then reverses it, so rows appear in the
     * opposite of PostStreamItem's natural ordering. For example, currentPage 2 and maxPages 5 set
     * hasMoreItems, which adds the footer.
     */
    public void setData(PostFeedResponseDto postFeedResponse) {
        this.streamItems = postFeedResponse.streamItems;
        this.hasMoreItems = postFeedResponse.currentPage < postFeedResponse.maxPages;
        Collections.sort(streamItems);
        Collections.reverse(streamItems);
        notifyDataSetChanged();
    }

    /**
     * Indexes streamItems directly, so it is valid only for post positions; the footer position
     * has no item.
     */
    public PostStreamItem getItem(int position) {
        return streamItems.get(position);
    }

    /**
     * Rebinds only the last position. That is the footer when hasMoreItems is set; otherwise it is
     * the last post.
     */
    public void setLoadingPosts(boolean loadingPosts) {
        this.loadingPosts = loadingPosts;
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * One holder type serves both layouts; see onCreateViewHolder for which fields end up null.
     */
    public class StreamItemHolder extends RecyclerView.ViewHolder {
        TextView titleView, authorView, dateView, commentsView, loadingView;
        ImageView authorImageView, mediaView;
        View indicatorsView;

        public StreamItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_stream_item_title);
            authorView = (TextView) itemView.findViewById(R.id.tv_stream_item_author);
            dateView = (TextView) itemView.findViewById(R.id.tv_stream_item_date);
            authorImageView = (ImageView) itemView.findViewById(R.id.iv_stream_item_author);
            mediaView = (ImageView) itemView.findViewById(R.id.iv_stream_item_media);
            indicatorsView = itemView.findViewById(R.id.v_stream_item_indicators);
            commentsView = (TextView) itemView.findViewById(R.id.tv_stream_item_comments);
            loadingView = (TextView) itemView.findViewById(R.id.tv_post_feed_loading);
        }
    }
}
