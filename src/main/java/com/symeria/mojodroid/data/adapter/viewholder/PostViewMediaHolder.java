/*
 * Caches the views of one media tile in a RecyclerView: a thumbnail, a caption, a type icon and a
 * progress view, looked up once when the holder is created.
 */
package com.symeria.mojodroid.data.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.mojodroid.R;

public class PostViewMediaHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public TextView textView;
    public ImageView ivType;
    public View progressView;

    public PostViewMediaHolder(View itemView) {
        super(itemView);
        this.imageView = (ImageView) itemView.findViewById(R.id.iv_media_thumb);
        this.textView = (TextView) itemView.findViewById(R.id.tv_media_caption);
        this.ivType = (ImageView) itemView.findViewById(R.id.iv_media_type);
        // This one is not cast, so the progress layout may be any kind of View.
        this.progressView = itemView.findViewById(R.id.v_progress_media);
    }
}
