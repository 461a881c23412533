/*
 * Resolves a post's stored category id string into the category names found in the local
 * taxonomies table. It falls back to the single name "Uncategorized" when the post has no
 * categories.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.util.DataConverters;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a list of categories relating to a post
 */
public class QueryPostSectionsTask extends MojoAsyncTask<List<String>> {

	private long postRowId;

	public QueryPostSectionsTask(Context context, long postRowId, BaseTaskCallback<List<String>> callback) {
		super(context, callback);

		this.postRowId = postRowId;
	}

	@Override
	protected List<String> exec() throws Exception {
		String[] postProjection = new String[] { "categories" };
		String postArgs[] = new String[] { postRowId + "" };
		Cursor postCursor = getReadableDatabase().query("posts", postProjection, "_id=?", postArgs, null, null, null);
		// Stays null if no post row has this id, which also leads to the "Uncategorized" result.
		String selectedCategories = null;
		if (postCursor != null) {
			if (postCursor.moveToFirst()) {
				selectedCategories = postCursor.getString(0);
			}
			postCursor.close();
		}
		List<String> postCategories = new ArrayList<String>();
		if (TextUtils.isEmpty(selectedCategories)) {
			postCategories.add("Uncategorized");
		} else {
			List<Long> categoryIds = DataConverters.makeCategoryIdList(selectedCategories);
			if (categoryIds.size() == 0) {
				postCategories.add("Uncategorized");
			} else {
				String[] projection = new String[] { "name" };
				// Builds one placeholder per id joined by OR; for example, ids 3 and 7 give
				// "wp_taxonomy_id=? OR wp_taxonomy_id=?" with args {"3","7"}.
				StringBuilder selectionBuilder = new StringBuilder();
				String[] args = new String[categoryIds.size()];
				for (int i = 0; i < categoryIds.size(); i++) {
					selectionBuilder.append("wp_taxonomy_id=?");
					args[i] = categoryIds.get(i) + "";
					if (i < categoryIds.size() - 1) {
						selectionBuilder.append(" OR ");
					}
				}
				Cursor cursor = getReadableDatabase().query("taxonomies", projection, selectionBuilder.toString(), args, null, null, null);
				if (cursor != null) {
					// Names come back in the table's order, not the stored id order. Ids without a
					// local taxonomy row are dropped, so the list can end up empty without the
					// fallback.
					while (cursor.moveToNext()) {
						postCategories.add(cursor.getString(0));
					}

					cursor.close();
				}
			}
		}
		return postCategories;
	}
}
