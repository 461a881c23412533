/*
 * Connects ItemTouchHelper gestures to an ItemTouchHelperAdapter: long-press drags call onItemMove
 * and swipes call onItemDismiss. With a GridLayoutManager rows can be dragged in four directions
 * but not swiped; other layouts get vertical drag and horizontal swipe. During a swipe the row
 * fades with distance. Holders that implement ItemTouchHelperViewHolder are told when a gesture
 * starts (onSelectedChanged) and ends (clearView), and clearView also restores full opacity.
 */
package com.symeria.mojocorelib.data.adapter.dragdrop;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter touchAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        touchAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Swipe flags are 0 here, so swiping is off in grids even though
            // isItemViewSwipeEnabled returns true.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        } else {
            // START and END follow layout direction, so swiping works the same way in
            // right-to-left layouts.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Refuses to move a row over a row of another view type, so mixed lists keep their
        // sections.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // Adapter positions are read at every step because each earlier move has already shifted
        // them; the boolean from onItemMove is not checked.
        touchAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        touchAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // Opacity falls in step with swipe distance. For example, with a 400 px row and dX of
            // -100, alpha is 1 - 100/400 = 0.75, and at a full-width swipe it reaches 0.
            float alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // Translation is set here by hand because the default drawing in the else branch is
            // skipped for swipes.
            viewHolder.itemView.setTranslationX(dX);
        } else {

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a starting drag or swipe triggers the highlight; the return to idle is handled in
        // clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // Undoes the fade from onChildDraw so a reused view is not left partly transparent.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
