/*
 * Collects the address, latitude and longitude meta rows of one post into a location DTO. It
 * returns null when the post has none of these keys.
 */
package com.symeria.mojocorelib.data.task.other;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

public class QueryPostLocationMetaTask extends MojoAsyncTask<PostLocationDto> {

	private long postRowId;

	public QueryPostLocationMetaTask(Context context, long postRowId, BaseTaskCallback<PostLocationDto> callback) {
		super(context, callback);
		this.postRowId = postRowId;
	}

	@Override
	protected PostLocationDto exec() throws Exception {
		PostLocationDto location = null;

		String[] projection = new String[] { "meta_key", "meta_value" };
		String selection = "post_row_id=? AND (meta_key=? OR meta_key=? OR meta_key=?)";
		String[] args = new String[] { postRowId + "", "az_address", "az_latitude", "az_longitude" };
		Cursor cursor = getReadableDatabase().query("metas", projection, selection, args, null, null, null);
		try {
			// The DTO is created only when at least one key matched, so a post with just an
			// address gets a DTO whose coordinates stay at their defaults.
			if (cursor != null && cursor.getCount() != 0) {
				location = new PostLocationDto();
				while (cursor.moveToNext()) {
					String metaKey = cursor.getString(0);
					String metaValue = cursor.getString(1);

					if (TextUtils.equals(metaKey, "az_address")) {
						location.address = metaValue;
					} else if (TextUtils.equals(metaKey, "az_latitude")) {
						// Double.valueOf throws on a non-numeric or null value. The exception
						// leaves exec, and the finally block still closes the cursor.
						location.latitude = Double.valueOf(metaValue);
					} else if (TextUtils.equals(metaKey, "az_longitude")) {
						location.longitude = Double.valueOf(metaValue);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return location;
	}
}
