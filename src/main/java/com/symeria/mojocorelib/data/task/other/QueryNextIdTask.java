package com.symeria.mojocorelib.data.task.other;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

/**
 * Returns the next id for the given table, based on its entry in the
 * SQLITE_SEQUENCE table, or 1 if there is no entry.
 */
public class QueryNextIdTask extends MojoAsyncTask<Long> {

	private static final String[] sequenceColumns = new String[] { "seq" };
	private String sequenceTableName = null;

	public QueryNextIdTask(Context context, String sequenceTableName, BaseTaskCallback<Long> callback) {
		super(context, callback);

		this.sequenceTableName = sequenceTableName;
	}

	@Override
	protected Long exec() throws Exception {
		String selection = "name=?";
		String[] args = new String[] { sequenceTableName };
		// SQLite keeps a SQLITE_SEQUENCE row only for AUTOINCREMENT tables that have had an
		// insert, so a missing row falls back to 1.
		Cursor seqCursor = getReadableDatabase().query("SQLITE_SEQUENCE", sequenceColumns, selection, args, null, null, null);
		long nextId = 1;
		if (seqCursor != null) {
			if (seqCursor.moveToFirst()) {
				// One past the last used id, e.g. seq 41 gives 42.
				nextId = seqCursor.getLong(0) + 1;
			}
			seqCursor.close();
		}
		return nextId;
	}
}
