/*
 * A RecyclerView adapter that shows a growing list of Bitmaps. Each cell is made square at one
 * eighth of the screen width, and addItem appends a bitmap and refreshes the whole list.
 */
package com.symeria.mojocorelib.videos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.symeria.mojocorelib.R;

import java.util.ArrayList;
import java.util.List;

public class VideoFrameAdapter extends RecyclerView.Adapter<VideoFrameHolder> {

	/**
	 * Created lazily by the first addItem call, so it stays null until then.
	 */
	public List<Bitmap> data;

	@Override
	public VideoFrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_video_frame, parent, false);

		final ImageView iv = (ImageView) v.findViewById(R.id.iv_video_frame);

		WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		// Eight cells span the screen width: a 1080 px wide display gives 135 px squares.
		int frameSize = size.x / 8;

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iv.getLayoutParams();
		layoutParams.width = frameSize;
		layoutParams.height = frameSize;
		iv.setLayoutParams(layoutParams);

		return new VideoFrameHolder(v);

	}

	@Override
	public void onBindViewHolder(VideoFrameHolder holder, int position) {

		holder.imageView.setImageBitmap(data.get(position));

	}

	@Override
	public int getItemCount() {
		// Reports zero items before the first bitmap is added.
		return (data != null) ? data.size() : 0;
	}

	public void addItem(Bitmap bitmap) {
		if (data == null) {
			data = new ArrayList<>();
		}

		data.add(bitmap);

		// Refreshes the whole list on each add, not just the new position.
		notifyDataSetChanged();
	}

}
