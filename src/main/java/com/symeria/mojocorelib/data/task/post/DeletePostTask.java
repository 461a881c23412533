/*
 * Removes one or more posts, given by local row id, first from the local database and then, for
 * posts that have a WordPress id, from the server. For each post it gathers uploaded media ids
 * from the attachments and deletes the local attachment and post rows. It then deletes each media
 * item and the post remotely.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class DeletePostTask extends MojoAsyncTask<Boolean> {

	List<Long> postRowIds;

	public DeletePostTask(Context context, List<Long> postRowIds, BaseTaskCallback<Boolean> callback) {
		super(context, callback);
		this.postRowIds = postRowIds;
	}

	/**
	 * Wraps a single row id in a one-element list.
	 */
	public DeletePostTask(Context context, long postRowId, BaseTaskCallback<Boolean> callback) {
		super(context, callback);
		this.postRowIds = new ArrayList<>();
		this.postRowIds.add(postRowId);
	}

	@Override
	protected Boolean exec() throws Exception {
		for (long postRowId : postRowIds) {
			long wpPostId = getPostIdFromDatabase(postRowId);

			String[] attachmentColumns = new String[] { "wp_media_id", "source_url", "origin_uri" };
			String attachmentSelection = "post_row_id=?";
			String[] attachmentArgs = new String[] { postRowId + "" };

			List<Long> attachedMediaIds = new ArrayList<>();
			List<String> attachmentUris = new ArrayList<>();

			Cursor attachmentCursor = getReadableDatabase().query("attachments", attachmentColumns, attachmentSelection, attachmentArgs, null, null, null);
			if (attachmentCursor != null) {
				while (attachmentCursor.moveToNext()) {
					long wpMediaId = attachmentCursor.getLong(0);

					// Attachments with wp_media_id -1 are skipped, so only media with a server id
					// is deleted remotely.
					if (wpMediaId != -1) {
						attachedMediaIds.add(wpMediaId);
					}

					String sourceUrl = attachmentCursor.getString(1);
					String originUri = attachmentCursor.getString(2);

					if (!TextUtils.isEmpty(sourceUrl)) {
						attachmentUris.add(originUri);
					}
				}
				attachmentCursor.close();
			}

			// always delete the local entries
			int attachmentDelCount = getWritableDatabase().delete("attachments", attachmentSelection, attachmentArgs);
			LogUtils.v("Deleted " + attachmentDelCount + " entries from Medias for : " + postRowId);

			// delete the post locally
			int postDelCount = getWritableDatabase().delete("posts", "_id=?", attachmentArgs);
			if (postDelCount == 0) {
				// there should have been a post locally
				LogUtils.w("Unable to delete post (" + postRowId + ")");
			}

			// A post whose WordPress id is -1 is removed only locally. Local rows are already gone
			// before any network call, so a failed request cannot bring them back.
			if (wpPostId != -1) {
				// delete the media from WP
				for (long attachedMediaId : attachedMediaIds) {
					Response<?> mediaResponse = getAdminClientRetrofit().deleteMedia(attachedMediaId).execute();
					// A failed media delete is ignored and the loop moves on.
					if (mediaResponse.isSuccessful()) {
						LogUtils.v("Deleted media item " + attachedMediaId + " from WP");
					}
				}

				// delete the post from WP
				Response<?> postResponse = getAdminClientRetrofit().deletePost(wpPostId, true).execute();
				if (!postResponse.isSuccessful()) {
					// the post should have been created on WP
					onError("Unable to delete post (" + wpPostId + ") " + postResponse.message(), postResponse.errorBody());
				}
			}
		}

		// Returns true even if a remote post delete failed and onError was called. Only an
		// exception thrown from a request stops the loop, and later ids are then left untouched.
		return true;
	}
}
