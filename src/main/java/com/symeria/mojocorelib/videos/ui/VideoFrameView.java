/*
 * A LinearLayout that shows video thumbnails as clickable children and reports the timestamp of a
 * tapped frame to its callback. Each added frame records its index-to-time mapping in frameTimes
 * and carries its index as a view tag.
 */
package com.symeria.mojocorelib.videos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.symeria.mojocorelib.R;

public class VideoFrameView extends LinearLayout implements View.OnClickListener {

	// frame index -> frame time in ms
	private SparseIntArray frameTimes;
	private OnFrameInteraction callback;

	public VideoFrameView(Context context) {
		super(context);
		initialize();
	}

	public VideoFrameView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public VideoFrameView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	private void initialize() {
		// The weight sum equals the frame count, so children with a layout weight of 1 each take
		// one eighth of the space.
		setWeightSum(VideoEditingActivity.VIDEO_FRAME_COUNT);
		frameTimes = new SparseIntArray();
	}

	public void addFrame(Bitmap frame, int index, int frameTimeMs) {

		// Recorded so a tap can map the view's tag back to a time.
		frameTimes.put(index, frameTimeMs);

		ImageView iv = (ImageView) createFrameView();
		iv.setImageBitmap(frame);
		iv.setTag(index);

		iv.setOnClickListener(this);

		// Children are appended in call order, and GenerateFramesTask calls this in ascending
		// index order.
		addView(iv);
	}

	public void setCallback(OnFrameInteraction callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {

		// Reads back the index set by addFrame.
		int frameIndex = (int) v.getTag();

		if (callback != null) {
			// SparseIntArray.get returns 0 for an index that was never put.
			callback.onFrameClicked(frameTimes.get(frameIndex));
		}

	}

	public interface OnFrameInteraction {
		void onFrameClicked(int positionMsec);
	}

	private View createFrameView() {
		// Inflated with this as parent for layout params but not attached, so addFrame controls
		// when the view is added.
		return LayoutInflater.from(getContext()).inflate(R.layout.view_video_frame, this, false);
	}

}
