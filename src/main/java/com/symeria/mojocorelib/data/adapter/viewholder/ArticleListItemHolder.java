/*
 * Fills one row of an article list from a PostWithMediaDto. It sets a status label, icon and color
 * bar, a date line, the media counts, a location marker and an optional horizontal strip of media
 * thumbnails. The status is one index chosen in bind that selects from three parallel arrays.
 * Menu-button and thumbnail clicks are passed to OnArticleMenuClicked with the position given to
 * bind. The media button shows and hides the strip through toggleMediaList, and mediaExpanded
 * records its current state.
 */
package com.symeria.mojocorelib.data.adapter.viewholder;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.adapter.ArticleListMediaThumbAdapter;
import com.symeria.mojocorelib.data.model.PostWithMediaDto;
import com.symeria.wp_api_v2_client_android.util.DataConverters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ArticleListItemHolder extends RecyclerView.ViewHolder {

    private TextView headlineView, dateView;
    private ImageView locationIcon, statusIcon;
    private TextView videoCountView, imageCountView, audioCountView;
    private TextView statusView;
    private View statusBar;
    private ImageButton menuButton, mediaButton;
    private ClickableRecyclerView mediaRecyclerView;
    /**
     * Whether the thumbnail strip is shown. It survives holder reuse unless bind meets a post with
     * no images or videos.
     */
    private boolean mediaExpanded = false;

    private ArticleListItemHolder.OnArticleMenuClicked menuListener;

    /**
     * One formatter is shared by every holder. "kk" prints hours 1 to 24, so midnight shows as 24.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("kk:mm, dd MMMM yyyy", Locale.US);

    /**
     * Index i here, in statusIcons and in statusColors describes the same status (0 to 7). A new
     * status needs an entry at the same index in all three arrays.
     */
    private static final String[] statusLabels = {
            "Draft",
            "Uploaded",
            "Modified",
            "Trashed",
            "Uploading",
            "Uploaded with errors",
            "Error uploading",
            "Uploaded (PRIVATE)"
    };

    private static final int[] statusIcons = {
            R.drawable.ic_create_black_24dp,
            R.drawable.ic_cloud_done_black_24dp,
            R.drawable.ic_cloud_upload_black_24dp,
            R.drawable.ic_delete_black_24dp,
            R.drawable.ic_cloud_upload_black_24dp,
            R.drawable.ic_cloud_black_24dp,
            R.drawable.ic_cloud_black_24dp,
            R.drawable.ic_cloud_off_black_24dp
    };

    private static final int[] statusColors = {
            android.R.color.holo_blue_light,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light,
            android.R.color.holo_purple,
            android.R.color.holo_red_light,
            android.R.color.holo_red_light,
            android.R.color.holo_green_light
    };

    public ArticleListItemHolder(View itemView, ArticleListItemHolder.OnArticleMenuClicked menuListener) {
        super(itemView);

        this.menuListener = menuListener;
        headlineView = (TextView)itemView.findViewById(R.id.tv_article_headline);
        dateView = (TextView)itemView.findViewById(R.id.tv_article_date);
        menuButton = (ImageButton) itemView.findViewById(R.id.btn_article_list_menu);
        mediaButton = (ImageButton) itemView.findViewById(R.id.btn_article_list_media);
        mediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMediaList();
            }
        });
        statusBar = itemView.findViewById(R.id.v_item_status);
        statusView = (TextView) itemView.findViewById(R.id.tv_item_status);
        statusIcon = (ImageView)itemView.findViewById(R.id.iv_item_status);
        imageCountView = (TextView)itemView.findViewById(R.id.tv_item_article_media_image);
        videoCountView = (TextView)itemView.findViewById(R.id.tv_item_article_media_video);
        audioCountView = (TextView)itemView.findViewById(R.id.tv_item_article_media_audio);
        locationIcon = (ImageView) itemView.findViewById(R.id.iv_item_article_media_location);

        mediaRecyclerView = (ClickableRecyclerView)itemView.findViewById(R.id.recycler_view_article_list_medias);
        // The thumbnail strip scrolls horizontally, left to right.
        mediaRecyclerView.setLayoutManager( new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    public void bind(PostWithMediaDto post, final int position) {

        int statusIndex;

        // Uploading overrides the stored status. Published and private posts changed locally both
        // map to 2 ("Modified"). For example, a private post not changed locally gets 7: "Uploaded
        // (PRIVATE)", a cloud-off icon and a green bar. Unrecognized statuses, drafts included,
        // get 0.
        if (post.uploading) {
            statusIndex = 4;
        } else if (TextUtils.equals(post.status, "publish")) {
            statusIndex = post.updatedLocally ? 2 : 1;
        } else if (TextUtils.equals(post.status, "private")) {
            statusIndex = post.updatedLocally ? 2 : 7;
        } else if (TextUtils.equals(post.status, "upload_with_error")) {
            statusIndex = 5;
        } else if (TextUtils.equals(post.status, "upload_error")) {
            statusIndex = 6;
        } else if (TextUtils.equals(post.status, "trash")) {
            statusIndex = 3;
        } else {
            statusIndex = 0;
        }

        // A failure while setting the status views is only logged, and the rest of the row still
        // binds.
        try {
            statusView.setText(statusLabels[statusIndex]);
            statusIcon.setImageResource(statusIcons[statusIndex]);
            statusBar.setBackgroundResource(statusColors[statusIndex]);
        } catch (Exception e) {
            LogUtils.w("Unable to set status on article item : '" + post.title + "'");
        }

        headlineView.setText(post.title);

        long wpDate = DataConverters.convertWpDateToLong(post.date);
        long wpModDate = DataConverters.convertWpDateToLong(post.modified);
        String dateText = null;
        // Locally changed posts show their local edit time, or no date line when localUpdateTime
        // is 0.
        if (post.updatedLocally) {
            if (post.localUpdateTime != 0) {
                dateText = "Modified : " + dateFormat.format(new Date(post.localUpdateTime));
            }
        } else {
            // -1 from the converter is treated as "no date". The later of date and modified is
            // shown, so a post with a valid date and a modified value of -1 shows its date.
            if (wpDate == -1 && wpModDate == -1) {
                dateText = "Not uploaded yet";
            } else if (wpModDate > wpDate) {
                dateText = "Uploaded : " + dateFormat.format(new Date(wpModDate));
            } else {
                dateText = "Uploaded : " + dateFormat.format(new Date(wpDate));
            }
        }
        if (!TextUtils.isEmpty(dateText)) {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }
        // Appending "" turns each count into text; passing a bare int to setText would be read as
        // a string resource id.
        imageCountView.setText(post.imageCount+"");
        videoCountView.setText(post.videoCount+"");
        audioCountView.setText(post.audioCount+"");

        // Only image or video counts enable the strip, so audio-only posts get no media button.
        if (post.imageCount > 0 || post.videoCount > 0) {
            mediaButton.setVisibility(View.VISIBLE);
            // A new thumbnail adapter is built on every bind and filled with this post's
            // mediaList.
            ArticleListMediaThumbAdapter adapter = new ArticleListMediaThumbAdapter(itemView.getContext());
            adapter.setData(post.mediaList);
            mediaRecyclerView.setAdapter(adapter);
            mediaRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClicked(int clickedPosition, View view) {
                    // any media thumb opens the whole article
                    menuListener.onOpenArticle(position);
                }
            });
        } else {
            mediaButton.setVisibility(View.GONE);
            mediaRecyclerView.setVisibility(View.GONE);
            // Resets the expanded flag so the next toggle on this reused holder opens the strip.
            mediaExpanded = false;
        }

        if (post.hasLocation) {
            // The location marker only reflects hasLocation and is set on every bind because
            // holders are reused.
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }

        // The listener captures the position passed to bind, not the holder's current adapter
        // position.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuListener.onShowArticleMenu(view, position);
            }
        });
    }

    private void toggleMediaList() {
        // Each press flips the strip between shown and hidden and keeps mediaExpanded in step.
        if (!mediaExpanded) {
            mediaRecyclerView.setVisibility(View.VISIBLE);
            mediaExpanded = true;
        }
        else {
            mediaRecyclerView.setVisibility(View.GONE);
            mediaExpanded = false;
        }
    }

    /**
     * Implemented by the list's owner: onShowArticleMenu receives the pressed menu button view and
     * the row position, and onOpenArticle receives the row position.
     */
    public interface OnArticleMenuClicked {
        void onShowArticleMenu(View view, int position);
        void onOpenArticle(int position);
    }

}
