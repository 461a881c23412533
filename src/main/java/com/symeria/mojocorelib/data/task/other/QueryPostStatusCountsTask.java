/*
 * Background query of the local posts table. It groups the current WordPress author's non-feed
 * posts by status and returns status-to-count pairs.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.HashMap;

/**
 * Counts the logged-in author's non-feed posts by status, e.g. {draft=2, publish=3, trash=1}.
 */
public class QueryPostStatusCountsTask extends MojoAsyncTask<HashMap<String, Integer>> {

	public QueryPostStatusCountsTask(Context context, BaseTaskCallback<HashMap<String, Integer>> callback) {
		super(context, callback);
	}

	@Override
	protected HashMap<String, Integer> exec() throws Exception {
		long loggedInAuthorId = WordpressPreferenceHelper.with(context).getWordPressUserId();
		// Both values are bound as strings in the order of the two ? marks: the author id first,
		// then 1.
		String[] args = new String[] { loggedInAuthorId + "", "1" };

		HashMap<String, Integer> counts = new HashMap<>();
		// IS NOT treats NULL as a value, so posts whose is_feed_post is NULL are counted too.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT status, COUNT(*) FROM posts WHERE wp_author_id=? AND is_feed_post IS NOT ? GROUP BY status", args);
		// A status with no posts gets no entry, so callers read null for it from the map, not 0.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				counts.put(cursor.getString(0), cursor.getInt(1));
			}
			cursor.close();
		}
		return counts;
	}
}
