/*
 * Loads every row of the local taxonomies table, whatever its type, into category DTOs that all
 * start unselected. An empty table or a null cursor gives an empty list.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.model.PostCategoryDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;

import java.util.ArrayList;
import java.util.List;

public class QueryCategoriesTask extends MojoAsyncTask<List<PostCategoryDto>> {
	public QueryCategoriesTask(Context context, BaseTaskCallback<List<PostCategoryDto>> callback) {
		super(context, callback);
	}

	@Override
	protected List<PostCategoryDto> exec() throws Exception {
		String[] projection = new String[] { "_id", "wp_taxonomy_id", "name" };
		List<PostCategoryDto> postCategories = new ArrayList<PostCategoryDto>();
		Cursor cursor = getReadableDatabase().query("taxonomies", projection, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Indexes 0 to 2 follow the projection order, so reordering the projection array
				// means changing these reads too.
				long cursor_id = cursor.getLong(0);
				long wp_taxonomy_id = cursor.getLong(1);
				String name = cursor.getString(2);

				PostCategoryDto item = new PostCategoryDto();
				item.category = new Taxonomy();
				// Both ids are kept: rowId is the local SQLite _id, and setId takes the WordPress
				// taxonomy id.
				item.category.rowId = cursor_id;
				item.category.setId(wp_taxonomy_id);
				item.category.setName(name);
				item.selected = false;

				postCategories.add(item);
			}
			cursor.close();
		}
		return postCategories;
	}
}
