/*
 * Base RecyclerView adapter that keeps a reference to the owning view's selection array and
 * answers per-position selection queries for subclasses while they bind holders.
 */
package com.symeria.athena.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

/**
 * Adapter of a ClickableRecyclerView: the view hands it its live selection, so a holder can show
 * whether its position is selected.
 */
public abstract class ClickableRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

    protected Context context;
    private SparseBooleanArray selectedPositions;

    public ClickableRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedPositions(SparseBooleanArray selectedPositions) {
        // The array is kept as given, so later changes made by the view show on the next bind.
        this.selectedPositions = selectedPositions;
    }

    protected boolean isHolderSelected(int position) {
        // Before any array is set, every position reads as not selected.
        return selectedPositions != null && selectedPositions.get(position, false);
    }
}
