/*
 * Shows a list of media metadata rows, each with an icon resource, a header and a subtext, all in
 * one layout. setData swaps the list and redraws, and a null list shows no rows.
 */
package com.symeria.mojodroid.data.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.model.MediaMetadata;

import java.util.List;

public class MojoMediaInfoAdapter extends RecyclerView.Adapter<MojoMediaInfoAdapter.MojoMediaInfoHolder> {

	private List<MediaMetadata> mediaList;

	public MojoMediaInfoAdapter() {
	}

	@Override
	public MojoMediaInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.holder_media_mojo_info, parent, false);
		return new MojoMediaInfoHolder(view);
	}

	@Override
	public void onBindViewHolder(MojoMediaInfoHolder holder, int position) {
		MediaMetadata mediaMetadata = mediaList.get(position);
		// imageRes is a drawable resource id, set directly on the icon.
		holder.ivIcon.setImageResource(mediaMetadata.imageRes);
		holder.tvHeader.setText(mediaMetadata.headerText);
		holder.tvSubText.setText(mediaMetadata.subText);
	}

	@Override
	public int getItemCount() {
		return mediaList == null ? 0 : mediaList.size();
	}

	public void setData(List<MediaMetadata> mediaList) {
		// Keeps the caller's list reference; later changes to that list show only after another
		// notify.
		this.mediaList = mediaList;
		notifyDataSetChanged();
	}

	/**
	 * Looks up the three row views once when the holder is created, so binding only sets their
	 * content.
	 */
	public class MojoMediaInfoHolder extends RecyclerView.ViewHolder {
		public ImageView ivIcon;
		public TextView tvHeader;
		public TextView tvSubText;

		public MojoMediaInfoHolder(View itemView) {
			super(itemView);

			ivIcon = (ImageView) itemView.findViewById(R.id.iv_media_info_row);
			tvHeader = (TextView) itemView.findViewById(R.id.tv_media_info_row_1);
			tvSubText = (TextView) itemView.findViewById(R.id.tv_media_info_row_2);
		}
	}
}
