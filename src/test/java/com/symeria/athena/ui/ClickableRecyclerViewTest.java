/*
 * Drives a ClickableRecyclerView through plain clicks, a long press that starts multi-choice
 * selection, clicks that toggle rows, and the deselection that ends the mode. RowAdapter rebinds
 * each row's selected state from the list's selection, and Selection counts the selection-change
 * callbacks and notes when the action mode is destroyed.
 */
package com.symeria.athena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickableRecyclerViewTest {

    /** Binds each row's selected state from the shared selection, as ArticleListAdapter does. */
    static class RowAdapter extends ClickableRecyclerViewAdapter<RecyclerView.ViewHolder> {
        RowAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the bare TextView.
            return new RecyclerView.ViewHolder(new TextView(context)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setSelected(isHolderSelected(position));
        }

        @Override
        public int getItemCount() {
            // Three empty rows all fit in the 320x480 layout below, so getChildAt(i) is the row at
            // position i.
            return 3;
        }
    }

    static class Selection implements ClickableRecyclerView.MultiChoiceActionModeListener {
        int changes;
        boolean finished;

        public void onItemSelectionChanged(ActionMode mode, int position) { changes++; }
        /**
         * Returning true lets the action mode start; false here would leave no mode to finish.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
        public void onDestroyActionMode(ActionMode mode) { finished = true; }
    }

    @Test
    public void longPressStartsSelectionThatClicksToggleAndTheAdapterShares() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ClickableRecyclerView list = new ClickableRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        final RowAdapter adapter = new RowAdapter(activity);
        list.setAdapter(adapter);
        // An array, so the anonymous listener can write the last clicked position.
        final int[] clicked = {-1};
        // as MojoPostsFragment wires it: click, long click and the multi-choice listener
        list.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            public void onItemClicked(int position, View view) { clicked[0] = position; }
        });
        list.setOnItemLongClickListener(new ClickableRecyclerView.OnItemLongClickListener() {
            public boolean onItemLongClicked(int position, View view) { return false; }
        });
        Selection selection = new Selection();
        list.setActionModeListener(activity, selection);
        activity.setContentView(list);
        // Measure and layout create and attach the row views; without them getChildAt returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);

        list.getChildAt(0).performClick();
        assertEquals(0, clicked[0]);

        // The press is consumed even though the listener returns false, and row 1 becomes the
        // first selected item.
        assertTrue(list.getChildAt(1).performLongClick());
        // While selecting, a click toggles the row instead of reaching the click listener, so
        // clicked stays at 0.
        list.getChildAt(2).performClick();
        assertEquals(0, clicked[0]);
        assertEquals(2, list.getSelectionItemCount());
        assertTrue(list.getChildAt(1).isSelected());

        // Rebinds row 2, and its bind reads the shared selection, so the row now shows as
        // selected.
        adapter.notifyItemChanged(2);
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        assertTrue(list.getChildAt(2).isSelected());
        assertFalse(list.getChildAt(0).isSelected());

        // deselecting the last item ends the mode started by the long press
        list.getChildAt(1).performClick();
        // The changes add up to 4: select 1 by long press, select 2, deselect 1, deselect 2.
        list.getChildAt(2).performClick();
        assertEquals(0, list.getSelectionItemCount());
        assertEquals(4, selection.changes);
        assertTrue(selection.finished);
    }
}
