/*
 * RecyclerView that adds item click and long-click callbacks plus a multi-choice selection mode.
 * As each child is attached, it gets the shared click and long-click listeners. A tap either
 * reports the position or, during action mode, toggles that position in selectedItems; a long
 * press starts an ActionMode when selection is enabled. The same SparseBooleanArray goes to a
 * ClickableRecyclerViewAdapter, so the view and the adapter share one selection state. Listeners
 * must be set before children attach, and setActionModeListener must come before any long press or
 * startActionMode call, since both use its activity.
 */
package com.symeria.athena.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.View;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;

public class ClickableRecyclerView extends RecyclerView {

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private MultiChoiceActionModeListener actionModeListener;
    private boolean selectionEnabled = false;
    private boolean inActionMode = false;
    private boolean manualActionMode = false;
    /**
     * Keys are adapter positions; only selected positions are stored, each with the value true.
     */
    private SparseBooleanArray selectedItems;
    private ActionMode actionMode;
    private Activity activity;

    private OnClickListener clickListener = new OnClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View view) {
            // Children get this listener only when an item click listener exists, so toggling
            // selection by tapping in action mode also needs one.
            if (itemClickListener != null) {
                ViewHolder holder = getChildViewHolder(view);
                final int position = holder.getAdapterPosition();
                if (inActionMode) {
                    toggleItemSelection(position, holder);
                } else {
                    itemClickListener.onItemClicked(position, view);
                }
            }
        }
    };

    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @SuppressWarnings("unchecked")
        @Override
        public boolean onLongClick(View view) {
            boolean handled = true;
            ViewHolder holder = getChildViewHolder(view);
            final int position = holder.getAdapterPosition();
            // With selection enabled, the item long-click listener is never called, and a long
            // press while already in action mode is reported as unhandled.
            if (selectionEnabled) {
                if (actionModeListener != null && !inActionMode) {
                    inActionMode = true;
                    actionMode = activity.startActionMode(actionModeListener);
                    toggleItemSelection(position, holder);
                } else {
                    handled = false;
                }
            } else if (itemLongClickListener != null) {
                handled = itemLongClickListener.onItemLongClicked(position, view);
            } else {
                handled = false;
            }
            return handled;
        }
    };

    private OnChildAttachStateChangeListener attachStateListener = new OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View child) {
            if (itemClickListener != null) {
                child.setOnClickListener(clickListener);
            }
            // The long-click listener is attached only when an item long-click listener is set, so
            // starting selection by long press needs one even though it is then bypassed.
            if (itemLongClickListener != null) {
                child.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View child) {
            // ignore
        }
    };

    public ClickableRecyclerView(Context context) {
        super(context);
        initialize();
    }

    public ClickableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ClickableRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        selectedItems = new SparseBooleanArray();
        addOnChildAttachStateChangeListener(attachStateListener);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    public void setActionModeListener(Activity activity, MultiChoiceActionModeListener listener) {
        this.activity = activity;
        this.actionModeListener = listener;
        this.selectionEnabled = true;
    }

    public void startActionMode() {
        inActionMode = true;
        manualActionMode = true;
        actionMode = activity.startActionMode(actionModeListener);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Passing the same instance keeps the adapter's selected positions in step with the
        // toggles made here.
        if (adapter instanceof ClickableRecyclerViewAdapter) {
            ((ClickableRecyclerViewAdapter) adapter).setSelectedPositions(selectedItems);
        }
    }

    @SuppressWarnings("unchecked")
    private void toggleItemSelection(int position, ViewHolder holder) {
        // Example: a long press on position 3 stores {3: true}; tapping 3 again deletes it, the
        // count drops to 0, and the mode is finished unless startActionMode opened it.
        boolean selected = selectedItems.get(position, false);
        if (selected) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        holder.itemView.setSelected(!selected);
        actionModeListener.onItemSelectionChanged(actionMode, position);
        // A mode opened by startActionMode stays open with zero selections; one opened by a long
        // press closes when the last item is deselected.
        if (!manualActionMode && selectedItems.size() == 0) {
            inActionMode = false;
            actionMode.finish();
        }
    }

    public SparseBooleanArray getSelectedItems() {
        // This is the live array rather than a copy, so changes made through it affect both the
        // view and the adapter.
        return selectedItems;
    }

    public int getSelectionItemCount() {
        return selectedItems.size();
    }

    public void resetSelection() {
        // Only currently attached children are unmarked, and the ActionMode itself is not finished
        // here.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        selectedItems.clear();
        inActionMode = false;
    }

    public interface OnItemClickListener {
        void onItemClicked(int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(int position, View view);
    }

    public interface MultiChoiceActionModeListener extends ActionMode.Callback {
        void onItemSelectionChanged(ActionMode mode, int position);
    }

}
