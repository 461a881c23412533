/*
 * Shows post categories as selectable labels, where each row's root view is the TextView itself.
 * Selection lives in each PostCategoryDto's selected flag. switchItemState flips it and refreshes
 * only that row, and getData returns the same list so callers can read the choices.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.PostCategoryDto;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends ClickableRecyclerViewAdapter<CategoryAdapter.CategoryHolder> {


    /**
     * Starts as an empty list, so counting and toggling work before setData is called.
     */
    private List<PostCategoryDto> categories = new ArrayList<>();


    public CategoryAdapter(Context context) {
        super(context);
        setHasStableIds(true);
    }


    @Override
    public CategoryAdapter.CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_taxonomy, parent, false);
        return new CategoryAdapter.CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryAdapter.CategoryHolder holder, int position) {

        PostCategoryDto postCat = categories.get(position);
        // Names are parsed as HTML so entities such as &amp; show as their characters.
        holder.label.setText(Html.fromHtml(postCat.category.getName()));
        // The selected state drives the label's look, for example a state-list background or text
        // colour.
        holder.label.setSelected(postCat.selected);

    }

    @Override
    public long getItemId(int position) {
        // Uses the category's rowId, so ids stay stable when the list is reordered; a null list
        // gives -1.
        return categories == null ? -1 : categories.get(position).category.rowId;
    }

    @Override
    public int getItemCount() {
        // A null list from setData counts as empty.
        return categories != null ? categories.size() : 0;
    }

    public void setData(List<PostCategoryDto> data) {
        this.categories = data;
        notifyDataSetChanged();
    }

    public List<PostCategoryDto> getData() {
        return categories;
    }

    class CategoryHolder extends RecyclerView.ViewHolder {

        TextView label;

        CategoryHolder(View itemView) {
            super(itemView);
            // The layout's root view must be a TextView, or this cast throws.
            this.label = (TextView) itemView;

        }
    }

    public void switchItemState(int position) {
        // Flips the flag in place, so a selected category becomes unselected and the reverse, and
        // only that row is rebound.
        categories.get(position).selected = !categories.get(position).selected;
        notifyItemChanged(position);
    }


}
