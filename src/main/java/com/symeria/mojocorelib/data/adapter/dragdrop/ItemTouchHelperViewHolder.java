/*
 * Lets a view holder change its look while it is dragged or swiped.
 */
package com.symeria.mojocorelib.data.adapter.dragdrop;

public interface ItemTouchHelperViewHolder {
    public void onItemSelected();
    public void onItemClear();
}
