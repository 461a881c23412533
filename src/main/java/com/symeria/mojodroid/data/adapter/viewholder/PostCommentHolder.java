/*
 * Caches the views of one comment row for a RecyclerView adapter: the author avatar and name, the
 * content, the date, an attached picture and a menu button, all found once in the constructor.
 */
package com.symeria.mojodroid.data.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.mojodroid.R;

public class PostCommentHolder extends RecyclerView.ViewHolder {

    public ImageView ivAuthor;
    public TextView tvAuthor;
    public TextView tvContent;
    public TextView tvDate;
    public ImageView ivPic;
    public ImageButton btnMenu;

    public PostCommentHolder(View itemView) {
        super(itemView);

        this.ivAuthor = (ImageView) itemView.findViewById(R.id.iv_comment_item_author);
        this.tvAuthor = (TextView) itemView.findViewById(R.id.tv_comment_item_author);
        this.tvContent = (TextView) itemView.findViewById(R.id.tv_comment_item_content);
        this.tvDate = (TextView) itemView.findViewById(R.id.tv_comment_item_date);
        this.ivPic = (ImageView) itemView.findViewById(R.id.iv_comment_item_pic);
        this.btnMenu = (ImageButton) itemView.findViewById(R.id.btn_comment_menu);
    }

    /**
     * Callback for a comment row's menu button that passes the clicked view and an int position,
     * so a handler can work out which comment was tapped.
     */
    public interface CommentMenuCallback {
        public void onCommentMenuClicked(View view, int position);
    }
}
