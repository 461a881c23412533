/*
 * Shows posts with their media as a selectable list. Each row inflates the article item layout and
 * hands the post, its position and the menu listener given at construction to the holder's bind.
 * Stable ids come from each post's itemId, and setData swaps the whole list and redraws every row.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.adapter.viewholder.ArticleListItemHolder;
import com.symeria.mojocorelib.data.model.PostWithMediaDto;

import java.util.List;

public class ArticleListAdapter extends ClickableRecyclerViewAdapter<ArticleListItemHolder> {

    private List<PostWithMediaDto> posts;
    private ArticleListItemHolder.OnArticleMenuClicked menuListener;


    public ArticleListAdapter(Context context, List<PostWithMediaDto> posts, ArticleListItemHolder.OnArticleMenuClicked listener) {
        super(context);
        this.posts = posts;
        this.menuListener = listener;

        // With stable ids, RecyclerView can match rows by itemId across a full
        // notifyDataSetChanged instead of treating every row as new.
        setHasStableIds(true);
    }

    @Override
    public ArticleListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_article_list_item, parent, false);
        return new ArticleListItemHolder(view, menuListener);
    }

    @Override
    public void onBindViewHolder(ArticleListItemHolder holder, int position) {
        holder.bind(posts.get(position), position);
        // The selected state kept by the base class is applied on every bind, so recycled rows
        // never keep a stale highlight.
        holder.itemView.setSelected(isHolderSelected(position));
    }

    @Override
    public long getItemId(int position) {
        return posts.get(position).itemId;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so setData(null) is allowed.
        return posts == null ? 0 : posts.size();
    }

    public PostWithMediaDto getItem(int position) {
        return posts.get(position);
    }


    public void setData(List<PostWithMediaDto> data) {
        this.posts = data;
        notifyDataSetChanged();
    }


    public String getItemStatus(int position) {
        // Unlike getItem, this returns null rather than throwing when the list is null or the
        // position is past its end.
        return posts != null && posts.size() > position ? posts.get(position).status : null;
    }
}
