/*
 * Gesture callbacks a list adapter implements so drags reorder and swipes remove its items.
 */
package com.symeria.mojocorelib.data.adapter.dragdrop;

public interface ItemTouchHelperAdapter {
    public boolean onItemMove(int fromPosition, int toPosition);
    public void onItemDismiss(int position);
}
