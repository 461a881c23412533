/*
 * Saves a post being edited into the local posts table, either as a new draft or as an update to
 * the existing row, and returns its row id. It first reads the current row to decide whether this
 * is an update and whether a published or private post changed. It then builds the column values
 * and hands them, with the row id, to DatabaseUtil.insertPost.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.PostCategoryDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.util.DataConverters;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class PersistPostTask extends MojoAsyncTask<Long> {

	private long postRowId;
	private String title;
	private String content;
	private List<PostCategoryDto> categories;
	private boolean uploading;

	public PersistPostTask(Context context, long postRowId, String title, String content, List<PostCategoryDto> postCategories, boolean uploading, BaseTaskCallback<Long> callback) {
		super(context, callback);
		this.postRowId = postRowId;
		this.title = title;
		this.content = content;
		this.categories = postCategories;
		this.uploading = uploading;
	}

	@Override
	protected Long exec() throws Exception {
		long blogId = WpConfig.getCurrentBlogId(context);
		long userId = WordpressPreferenceHelper.with(context).getWordPressUserId();

		String[] projection = new String[] { "_id", "title", "content", "status" };
		String selection = "_id=?";
		String[] args = new String[] { postRowId + "" };
		Cursor cursor = getReadableDatabase().query("posts", projection, selection, args, null, null, null);
		boolean isUpdate = false;
		boolean isDirty = false;
		if (cursor != null) {
			// A found row means an update. For example, a "publish" post whose content was edited
			// but whose title was kept becomes dirty, while no edit to a draft ever does.
			if (cursor.moveToFirst()) {
				isUpdate = true;
				String status = cursor.getString(3);
				if (status.equals("private") || status.equals("publish")) {
					// only mark as updated if the title or content have changed for published posts
					String dbTitle = cursor.getString(1);
					String dbContent = cursor.getString(2);
					if (!title.equals(dbTitle) || !content.equals(dbContent)) {
						isDirty = true;
					}
				}
				else {
					isDirty = false;
				}
			}
			cursor.close();
		}

		// category selection might be disabled
		List<Long> categoryIds = new ArrayList<>();
		// With the flag off the list stays empty, so the stored categories string is rewritten
		// from an empty list rather than kept.
		if (context.getResources().getBoolean(R.bool.mojo_ui_post_sections_enabled)) {
			for (PostCategoryDto category : categories) {
				if (category.selected) {
					categoryIds.add(category.category.getId());
				}
			}
		}

		ContentValues values = new ContentValues();
		values.put("blog_id", blogId);
		values.put("wp_author_id", userId);
		values.put("title", title);
		values.put("content", content);
		values.put("categories", DataConverters.makeCategoryString(categoryIds));

		// new posts start as drafts without a WP post id
		if (!isUpdate) {
			values.put("wp_post_id", -1);
			values.put("status", "draft");
		}

		// make sure the post is marked as uploading if background uploads should happen
		if (uploading) {
			// This column is only ever set to 1 here; a false argument writes nothing to it.
			values.put("uploading", 1);
		}

		// save time of local modification
		if (isDirty) {
			// Like uploading, these values are set but never cleared by this task.
			values.put("updated", 1);
			values.put("updated_time", System.currentTimeMillis());
		}

		// The id returned by insertPost overwrites the field and is what exec returns.
		this.postRowId = DatabaseUtil.insertPost(getWritableDatabase(), blogId, userId, -1L, postRowId, values);

		return postRowId;
	}
}
