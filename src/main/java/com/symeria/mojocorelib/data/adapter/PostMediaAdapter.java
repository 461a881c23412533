/*
 * Shows media items as a grid of thumbnails that the user can reorder by dragging or remove by
 * swiping. onBindViewHolder picks a thumbnail loader and a type icon from each item's origType,
 * tints the icon by upload state and shows a shortened caption. An ItemTouchHelperAdapter caller
 * such as SimpleItemTouchHelperCallback invokes onItemMove and onItemDismiss. These edit the very
 * list that setData installs and getData returns, so a caller holding that list sees the new order
 * and removals without copying back.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.adapter.dragdrop.ItemTouchHelperAdapter;
import com.symeria.mojocorelib.data.adapter.dragdrop.ItemTouchHelperViewHolder;
import com.symeria.mojocorelib.data.adapter.dragdrop.OnStartDragListener;
import com.symeria.wp_api_v2_client_android.model.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter holding media items, responsible for loading thumbnails and drag rearrangement
 */

public class PostMediaAdapter extends BaseMediaAdapter<PostMediaAdapter.GridThumbHolder> implements ItemTouchHelperAdapter {

    /**
     * Starts empty so binding before setData has no rows; setData replaces the reference, and drag
     * and swipe then mutate the caller's list in place.
     */
    private List<Media> mediaItems = new ArrayList<>();
    private final OnStartDragListener dragListener;
    /**
     * Pixel size passed to the image loaders, read once from the grid thumb dimension.
     */
    private int thumbSize;

    public PostMediaAdapter(Context context, OnStartDragListener dragListener) {
        super(context);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.media_thumb_article_grid_size);
        this.dragListener = dragListener;
        // Stable ids let RecyclerView match rows to items across notifyDataSetChanged and moves;
        // they depend on getItemId returning each item's rowId, so rowIds must be unique within
        // the list.
        setHasStableIds(true);
    }

    @Override
    public GridThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_media_grid_thumb, parent, false);
        return new GridThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(GridThumbHolder holder, int position) {

        Media mi = mediaItems.get(position);
        int iconId = -1;
        // Holders are reused, so the encoding label is hidden first and only the video_enc branch
        // turns it back on.
        holder.tvMediaEnc.setVisibility(View.GONE);
        if (mi.origType.equals("image")) {
            // URIs starting with "http" (which also matches "https") go to loadExtMedia; empty or
            // other URIs, such as local paths, go to loadImageThumb.
            if (!TextUtils.isEmpty(mi.origUri) && mi.origUri.startsWith("http")) {
                loadExtMedia(mi.origUri, holder.imageView, holder.progressView, thumbSize);
            } else {
                loadImageThumb(mi.origUri, holder.imageView, holder.progressView, thumbSize);
            }
            iconId = R.drawable.ic_image_black_24dp;
        } else if (mi.origType.equals("video")) {
            loadVideoThumb(mi.origUri, holder.imageView, holder.progressView);
            iconId = R.drawable.ic_movie_creation_black_24dp;
        } else if(mi.origType.equals("video_enc")){
            loadVideoThumb(mi.origUri, holder.imageView, holder.progressView);
            iconId = R.drawable.ic_movie_creation_black_24dp;
            holder.tvMediaEnc.setText("360p");
            holder.tvMediaEnc.setVisibility(View.VISIBLE);
        } else if (mi.origType.equals("audio")) {
            // Audio has no thumbnail to load, so a fixed placeholder is shown and the progress
            // view is hidden here rather than by a loader.
            holder.imageView.setImageResource(R.drawable.placeholder);
            holder.progressView.setVisibility(View.GONE);
            iconId = R.drawable.ic_headset_black_24dp;
        }
        // A type outside the four handled ones leaves iconId at -1 and skips tinting, so ivType
        // keeps whatever drawable it already has.
        if (iconId != -1) {
            // tint the type icon by upload state: 1 = uploaded, 2 = failed
            int colorId = android.R.color.white;
            if (mi.uploadState == 1) {
                colorId = android.R.color.holo_green_light;
            } else if (mi.uploadState == 2) {
                colorId = android.R.color.holo_red_light;
            }
            holder.ivType.setImageDrawable(ResourceUtil.getDrawableTinted(context.getResources(), iconId, colorId));
        }
        if (mi.getCaption() != null && !TextUtils.isEmpty(mi.getCaption().getRaw())) {
            String rawCaption = mi.getCaption().getRaw();
            // Cuts the caption to at most 20 characters. For example, a 25-character caption shows
            // its first 20 characters, and a 7-character caption shows all 7.
            String caption = rawCaption.substring(0, rawCaption.length() > 20 ? 20 : rawCaption.length());
            holder.textView.setText(caption);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the list by reference without copying it. Later drag and swipe edits therefore land in
     * the caller's list.
     */
    public void setData(List<Media> mediaItems) {
        this.mediaItems = mediaItems;
        notifyDataSetChanged();
    }

    public List<Media> getData() {
        return mediaItems;
    }

    @Override
    public int getItemCount() {
        // A null list set through setData counts as empty rather than failing here.
        return mediaItems == null ? 0 : mediaItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Must be unique per item because stable ids are enabled in the constructor.
        return mediaItems.get(position).rowId;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // The entry moves to its new place and those in between shift by one, as the view does.
        mediaItems.add(toPosition, mediaItems.remove(fromPosition));
        // Reports one move so RecyclerView animates it. For example, in [A,B,C] a move from 0 to 2
        // removes A to give [B,C], then inserts it at 2, leaving [B,C,A].
        notifyItemMoved(fromPosition, toPosition);

        // Always reports the move as done; SimpleItemTouchHelperCallback ignores this value.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {

        mediaItems.remove(position);
        // Removes the swiped item from the shared list and animates only that row away.
        notifyItemRemoved(position);
    }

    /**
     * Holds the views of one grid cell, looked up once per inflated layout. It also shows the drag
     * highlight that SimpleItemTouchHelperCallback turns on and off.
     */
    public class GridThumbHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public ImageView imageView, ivType;
        public TextView textView, tvMediaEnc;
        public View progressView;

        public GridThumbHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.iv_media_thumb);
            textView = (TextView) view.findViewById(R.id.tv_media_caption);
            ivType = (ImageView) view.findViewById(R.id.iv_media_type);
            progressView = view.findViewById(R.id.v_progress_media);
            tvMediaEnc = (TextView) view.findViewById(R.id.tv_media_video_enc);
        }

        @Override
        public void onItemSelected() {
            // Called when a drag or swipe starts, to mark the held cell.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // A color of 0 is fully transparent, removing the highlight when the gesture ends.
            itemView.setBackgroundColor(0);
        }
    }
}
