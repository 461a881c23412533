/*
 * Lists chat messages in order and picks one of three layouts per row. The current user's messages
 * get one layout. Another author's first message in a run gets a layout that names the author, and
 * that author's follow-ups in the run get one without the name. A row's bottom margin shrinks when
 * the next message has the same author, so consecutive messages by one author sit closer together.
 * Both the row type and the margin depend only on neighbouring authors in the list set by setData.
 */
package com.symeria.mojodroid.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;
import com.symeria.athena.utils.DateUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.mojodroid.data.adapter.viewholder.MojoChatHolder;

import java.util.Date;
import java.util.List;

public class MojoChatsAdapter extends ClickableRecyclerViewAdapter<MojoChatHolder> {
	private List<MojoChat> chats;
	private long currentUserId;

	public MojoChatsAdapter(Context context, long currentUserId) {
		super(context);
		this.currentUserId = currentUserId;
	}

	@Override
	public MojoChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;

		// Type 0 is the current user's own message, type 2 a follow-up from the same other author,
		// and anything else a first message with the author shown.
		if (viewType == 0) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_mojo_chat_reverse, parent, false);
		} else if (viewType == 2) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_mojo_chat_follow_up, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.holder_mojo_chat, parent, false);
		}

		return new MojoChatHolder(view);
	}

	@Override
	public void onBindViewHolder(MojoChatHolder holder, int position) {
		MojoChat item = chats.get(position);

		// Only first-in-run rows from other authors show the author name.
		if (getItemViewType(position) == 1) {
			holder.tvAuthor.setText(item.getAuthorName());
		}

		// The margin is set on every bind because recycled views keep the previous row's margin.
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();

		if (isNextFromSameAuthor(position)) {
			params.bottomMargin = holder.itemView.getContext()
					.getResources()
					.getDimensionPixelSize(R.dimen.margin_chat_item_follow_up);
		} else {
			params.bottomMargin = holder.itemView.getContext()
					.getResources()
					.getDimensionPixelSize(R.dimen.margin_chat_item_normal);
		}

		// Formatted as day and short month name, then 24-hour time with hours counted 1 to 24
		// ("kk").
		holder.tvDate.setText(DateUtil.formatDateToString(new Date(item.getDate()), "d MMM, kk:mm"));
		holder.tvMessage.setText(item.getMessage());
	}

	@Override
	public int getItemCount() {
		return chats != null ? chats.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Derived from the chat object's hashCode.
		return chats.get(position).hashCode();
	}

	@Override
	public int getItemViewType(int position) {
		// Own messages are checked first, so they never use the follow-up layout.
		if (chats.get(position).getAuthorId() == currentUserId) {
			return 0;
		} else if (isPreviousFromSameAuthor(position)) {
			return 2;
		} else {
			return 1;
		}
	}

	public void setData(List<MojoChat> chats) {
		this.chats = chats;
		notifyDataSetChanged();
	}

	private boolean isNextFromSameAuthor(int position) {
		// False for the last message, which has no next one.
		return !(chats.size() - 1 == position) &&
				(chats.get(position + 1).getAuthorId() == chats.get(position).getAuthorId());
	}

	private boolean isPreviousFromSameAuthor(int position) {
		return !(position == 0) && (chats.get(position - 1).getAuthorId() == chats.get(position).getAuthorId());
	}
}
