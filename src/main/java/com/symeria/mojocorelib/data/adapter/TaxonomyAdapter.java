/*
 * Base for RecyclerView adapters over a list of Taxonomy entries; subclasses supply the holders
 * and binding. It handles the row count, the row id (rowId) and label and id lookups by position.
 * The list is shared by reference with whoever calls setData.
 */
package com.symeria.mojocorelib.data.adapter;

import android.support.v7.widget.RecyclerView;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;

import java.util.List;

public abstract class TaxonomyAdapter<T extends RecyclerView.ViewHolder> extends ClickableRecyclerViewAdapter<T> {
    protected List<Taxonomy> data;

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when no list is set; getItemId uses rowId, while getTaxonomyId below returns
        // getId().
        return data == null ? -1 : data.get(position).rowId;
    }

    public void setData(List<Taxonomy> data) {
        this.data = data;
        // Keeps the caller's list without copying and redraws every row.
        notifyDataSetChanged();
    }

    public long getTaxonomyId(int position) {
        return data.get(position).getId();
    }

    public String getTaxonomyLabel(int position) {
        return data.get(position).getName();
    }

    protected TaxonomyAdapter() {
        // Passes null to the ClickableRecyclerViewAdapter constructor.
        super(null);
    }
}
