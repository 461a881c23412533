/*
 * Caches the frame ImageView of one cell so binding a bitmap skips the view lookup.
 */
package com.symeria.mojocorelib.videos.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.symeria.mojocorelib.R;

public class VideoFrameHolder extends RecyclerView.ViewHolder {

	ImageView imageView;

	VideoFrameHolder(View itemView) {
		super(itemView);

		imageView = (ImageView) itemView.findViewById(R.id.iv_video_frame);

	}

}
