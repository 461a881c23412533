/*
 * Holds the author, date and message text views of one chat row, looked up once from the inflated
 * item view so an adapter can bind data without searching the view tree again.
 */
package com.symeria.mojodroid.data.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.symeria.mojodroid.R;

public class MojoChatHolder extends RecyclerView.ViewHolder {

    public TextView tvAuthor;
    public TextView tvDate;
    public TextView tvMessage;

    public MojoChatHolder(View itemView) {
        super(itemView);

        this.tvAuthor = (TextView) itemView.findViewById(R.id.tv_mojo_chat_author);
        this.tvDate = (TextView) itemView.findViewById(R.id.tv_mojo_chat_date);
        this.tvMessage = (TextView) itemView.findViewById(R.id.tv_mojo_chat_message);
    }
}
