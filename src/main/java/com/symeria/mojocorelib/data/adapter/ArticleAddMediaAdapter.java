/*
 * Adds one extra cell after the media items that acts as an add button; every other position shows
 * a media thumbnail. The inherited count is raised by one, and getItemViewType, getItemId and
 * onBindViewHolder all treat the last position as the button: it gets view type IS_ADD_BTN, the
 * fixed id -1 and is never bound. Because the button comes after the media, positions 0 to n-1
 * still index the data list directly.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symeria.athena.tasks.media.ImageThumbTask;
import com.symeria.athena.tasks.media.VideoThumbTask;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.MojoMediaDto;

import java.util.List;

public class ArticleAddMediaAdapter extends MojoMediaAdapter {


    public ArticleAddMediaAdapter(Context context) {
        super(context);
    }

    @Override
    public MojoMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if (viewType == IS_ADD_BTN) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_media_mojo_thumb_add_btn, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_media_mojo_thumb, parent, false);
        }

        return new MojoMediaHolder(view);
    }

    @Override
    public void onBindViewHolder(MojoMediaHolder holder, int position) {

        // The last position is the add button and needs no data, so it is skipped; for example,
        // with 3 items the count is 4 and position 3 is left unbound.
        if (position != getItemCount() - 1) {  // not add button

            MojoMediaDto mojoMedia = getItem(position);

            // Holders are reused, so the old bitmap and encoding label are cleared first; only the
            // encoded-video branch shows the label again.
            holder.ivThumb.setImageBitmap(null);
            holder.tvEncoding.setVisibility(View.GONE);

            int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.media_thumb_size);

            if (mojoMedia.type.equals("image")) {

                holder.ivType.setImageResource(R.drawable.ic_image_black_24dp);
                new ImageThumbTask(context, mojoMedia.uri, holder.ivThumb, null, thumbSize, false).run();

            } else if (mojoMedia.type.equals("video")) {

                new VideoThumbTask(context, mojoMedia.uri, holder.ivThumb, null).run();
                holder.ivType.setImageResource(R.drawable.ic_movie_creation_black_24dp);

            } else if (mojoMedia.type.equals("video_enc")) {

                new VideoThumbTask(context, mojoMedia.uri, holder.ivThumb, null).run();
                holder.ivType.setImageResource(R.drawable.ic_movie_creation_black_24dp);

                // The label is the encoding height plus "p", so a height of 720 shows "720p"; with
                // no encodingType the label stays hidden.
                if (mojoMedia.type.equals("video_enc") && mojoMedia.encodingType != null) {
                    holder.tvEncoding.setText(mojoMedia.encodingType.height + "p");
                    holder.tvEncoding.setVisibility(View.VISIBLE);
                }

            } else if (mojoMedia.type.equals("audio")) {

                holder.ivType.setImageResource(R.drawable.ic_headset_black_24dp);
                holder.ivThumb.setImageResource(R.drawable.placeholder);

            }

        }

    }


    @Override
    public int getItemCount() {
        // When the data list is null the inherited count is 0, so the count is 1 and only the add
        // button is shown.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? IS_ADD_BTN : 0;
    }

    @Override
    public long getItemId(int position) {
        return position == getItemCount() - 1 ? -1 : super.getItemId(position);
    }

    /**
     * Returns the media list itself, without the button cell; callers see and share the adapter's
     * own list.
     */
    public List<MojoMediaDto> getData() {
        return data;
    }
}
