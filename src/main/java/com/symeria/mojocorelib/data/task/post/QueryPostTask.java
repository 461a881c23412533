/*
 * Reads one local post by row id into a Post holding its title, content, category ids, status and
 * link. It returns null when no row has that id.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.util.DataConverters;

public class QueryPostTask extends MojoAsyncTask<Post> {

	private long postRowId;

	public QueryPostTask(Context context, long postRowId, BaseTaskCallback<Post> callback) {
		super(context, callback);
		this.postRowId = postRowId;
	}

	@Override
	protected Post exec() throws Exception {
		Post post = null;

		String[] projection = new String[] { "title", "content", "categories", "status", "link" };
		String selection = "_id=?";
		String[] args = new String[] { postRowId + "" };
		Cursor cursor = getReadableDatabase().query("posts", projection, selection, args, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				post = new Post();
				// Column indexes follow the projection order: title, content, categories, status,
				// link.
				post.withTitle(cursor.getString(0)).withContent(cursor.getString(1));
				String categories = cursor.getString(2);
				// An empty or null categories string leaves the post's categories unset instead of
				// being parsed.
				if (!TextUtils.isEmpty(categories)) {
					post.setCategories(DataConverters.makeCategoryIdList(categories));
				}
				post.withStatus(cursor.getString(3)).withLink(cursor.getString(4));
			}
			cursor.close();
		}

		return post;
	}
}
