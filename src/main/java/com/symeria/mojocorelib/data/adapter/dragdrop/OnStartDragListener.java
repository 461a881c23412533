/*
 * Callback for starting a drag on a given row's view holder.
 */
package com.symeria.mojocorelib.data.adapter.dragdrop;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    public void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
