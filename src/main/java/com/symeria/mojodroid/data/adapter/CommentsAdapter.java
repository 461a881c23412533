/*
 * Shows a post's comments in a RecyclerView with one header row at position 0 followed by one row
 * per comment, so adapter position p maps to comment p - 1. setData swaps the list and refreshes.
 * onBindViewHolder fills only comment rows, showing the menu button for the comment's author, or
 * on every row when delete-all is enabled, and reports menu clicks with the adapter position. An
 * empty or null list shows nothing, not even the header.
 */
package com.symeria.mojodroid.data.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;
import com.symeria.athena.utils.DateUtil;
import com.symeria.athena.utils.ImageUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.adapter.viewholder.PostCommentHolder;
import com.symeria.mojodroid.data.model.PostCommentDto;
import com.symeria.wp_api_v2_client_android.util.DataConverters;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.Date;
import java.util.List;

public class CommentsAdapter extends ClickableRecyclerViewAdapter<PostCommentHolder> {
	/**
	 * When true, every comment shows the menu button, not only the current user's own.
	 */
	private boolean enableDeleteAll = false;
	private PostCommentHolder.CommentMenuCallback menuCallback;
	private List<PostCommentDto> comments;

	public CommentsAdapter(Context context, PostCommentHolder.CommentMenuCallback menuCallback) {
		super(context);
		this.menuCallback = menuCallback;
	}

	@Override
	public PostCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;

		// View type 0 is the header; see getItemViewType.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_post_comment_header, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_post_comment_item, parent, false);
		}

		return new PostCommentHolder(view);
	}

	@Override
	public void onBindViewHolder(final PostCommentHolder holder, int position) {
		// The header row at position 0 has nothing to bind.
		if (position > 0) {
			PostCommentDto comment = getItem(position);

			holder.tvAuthor.setText(comment.authorName);

			if (!TextUtils.isEmpty(comment.content)) {
				holder.tvContent.setText(comment.content);
				holder.tvContent.setVisibility(View.VISIBLE);
			} else {
				holder.tvContent.setVisibility(View.GONE);
			}

			long commentDate = DataConverters.convertWpDateToLong(comment.date);
			// Formatted as hour, minute and AM/PM marker, followed by day, short month name and
			// four-digit year.
			holder.tvDate.setText(DateUtil.formatDateToString(new Date(commentDate), "h:mm a, d MMM yyyy"));

			if (comment.authorImage != null) {
				holder.ivAuthor.setImageBitmap(comment.authorImage);
				holder.ivAuthor.setVisibility(View.VISIBLE);
			} else {
				holder.ivAuthor.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(comment.imageUrl)) {
				ImageUtil.loadImage(holder.itemView.getContext(),
						holder.ivPic,
						null,
						comment.imageUrl);
			} else {
				// A recycled row may still show an earlier comment's picture.
				holder.ivPic.setVisibility(View.GONE);
			}

			// Compares the signed-in WordPress user id with the comment's author id.
			if (enableDeleteAll || WordpressPreferenceHelper.with(holder.itemView.getContext())
					.getWordPressUserId() == comment.authorId) {
				holder.btnMenu.setVisibility(View.VISIBLE);
			} else {
				holder.btnMenu.setVisibility(View.GONE);
			}

			if (menuCallback != null) {
				holder.btnMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the position at click time rather than the one bound, since rows
						// can move after binding.
						menuCallback.onCommentMenuClicked(v, holder.getAdapterPosition());
					}
				});
			}
		}
	}

	public PostCommentDto getItem(int position) {
		// Takes an adapter position, not a list index: position 1 is comment 0.
		return comments.get(position - 1);
	}


	public void setData(List<PostCommentDto> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// One extra row for the header, but only when there is at least one comment.
		return (comments != null && comments.size() > 0)
				? comments.size() + 1
				: 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public long getItemId(int position) {
		// The header gets a fixed id of -2; comments use their rowId.
		return position == 0 ? -2 : getItem(position).rowId;
	}

	public long getCommentId(int position) {
		return getItem(position).commentId;
	}

	public void setEnableDeleteAll(boolean enableDeleteAll) {
		// Affects rows bound after the call; nothing is refreshed here.
		this.enableDeleteAll = enableDeleteAll;
	}
}
