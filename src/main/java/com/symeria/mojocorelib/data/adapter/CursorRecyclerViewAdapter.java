package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

/**
 * Adapter over a Cursor that must contain a BaseColumns._ID column. That column supplies the item
 * ids.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected Context context;
    private Cursor cursor;
    private boolean dataValid;
    private int rowIdColumn;
    private DataSetObserver observer;

    public CursorRecyclerViewAdapter(Context context, Cursor cur) {
        this.context = context;
        cursor = cur;
        dataValid = (cursor != null);
        // Throws IllegalArgumentException if the cursor has no _id column.
        rowIdColumn = dataValid ? cursor.getColumnIndexOrThrow( BaseColumns._ID) : -1;
        observer = new CursorChangeObserver();

        if (dataValid) {
            // The observer keeps dataValid in step when the cursor changes or is invalidated.
            cursor.registerDataSetObserver(observer);
        }
    }

    /**
     * Returns the {@link Cursor} where the data of this adapter is provided.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return dataValid ? cursor.getCount() : 0;
    }



    /**
     * @return Returns the ID of the row at the given position in the cursor.
     */
    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no valid cursor or the position cannot be reached.
        return dataValid ? cursor.moveToPosition(position) ? cursor.getLong(rowIdColumn) : 0 : 0;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Ids always come from _ID, so stable ids are turned on whatever argument is passed. The
        // constructor never calls this; it takes effect only when a caller does.
        super.setHasStableIds(true);
    }

    /**
     * Called for binding the data to the View at the given position.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Check if a cursor is valid
        if (!dataValid) {
            throw new IllegalStateException("onBindViewHolder should not be called when cursor is invalid!");
        }

        // Check for position validity
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Unable to move cursor to position : " + position);
        }

        // Populate view holder with the cursor values
        onBindViewHolder(holder, cursor);
    }

    /**
     * Closes the current cursor and, instead, uses the {@code cursor} (if not {@code null}) to
     * query for data.
     *
     * @param cursor The new cursor to use.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap in a new Cursor, returning the old Cursor.  Unlike
     * {@link #changeCursor(Cursor)}, the returned old Cursor is <em>not</em>
     * closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the previously set Cursor, or null if there was not one.
     * If the given new Cursor is the same instance as the previously set
     * Cursor, null is also returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Returning null for the same instance stops changeCursor from closing the cursor still in
        // use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // Detach from the old cursor first so its later changes no longer refresh this adapter.
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        cursor = newCursor;

        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            rowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /**
     * An implementation of {@link DataSetObserver} which is attached to the
     * {@link Cursor} provided for this adapter.
     */
    class CursorChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // An invalidated cursor makes the item count 0 until the cursor changes again or is
            // swapped.
            dataValid = false;
            notifyDataSetChanged();
        }
    }

   /**
    * Called with the cursor already moved to the holder's position.
    */
   public abstract void onBindViewHolder(final VH holder, final Cursor cursor);
}
