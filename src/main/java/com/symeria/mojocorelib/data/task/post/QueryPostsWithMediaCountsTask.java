/*
 * Lists the logged-in author's local non-feed posts, newest row first. Each entry carries its
 * attachment counts by type, its non-audio media items and a flag for a stored address. The status
 * filter picks which rows qualify, then three more queries run per post against the attachments
 * and metas tables, so the cost grows with the number of posts.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.model.PostWithMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class QueryPostsWithMediaCountsTask extends MojoAsyncTask<List<PostWithMediaDto>> {

	private String statusFilter;

	public QueryPostsWithMediaCountsTask(Context context, String statusFilter, BaseTaskCallback<List<PostWithMediaDto>> callback) {
		super(context, callback);

		this.statusFilter = statusFilter;
	}

	@Override
	protected List<PostWithMediaDto> exec() throws Exception {
		String[] projection = new String[] { "_id", "title", "date_gmt", "modified_gmt", "status", "link", "updated", "updated_time", "uploading" };
		String selection;
		String[] args;

		// check authorship and feed post state
		long loggedInAuthorId = WordpressPreferenceHelper.with(context).getWordPressUserId();

		// filter for specific state
		if (statusFilter != null) {
			// Publish and private share one list that also takes upload_with_error rows; for
			// example, a filter of "private" returns publish, private and upload_with_error posts
			// alike.
			if (statusFilter.equals("publish") || statusFilter.equals("private")) {
				// IS NOT is used instead of != so posts whose is_feed_post is NULL still match.
				selection = "wp_author_id=? AND (status=? OR status=? OR status=?) AND is_feed_post IS NOT ?";
				args = new String[] { loggedInAuthorId + "", "publish", "private", "upload_with_error", "1" };
			} else {
				selection = "wp_author_id=? AND status=? AND is_feed_post IS NOT ?";
				args = new String[] { loggedInAuthorId + "", statusFilter, "1" };
			}
		}
		// display all non-feed posts and leave out trashed posts
		else {
			// Without a filter, every status except trash is shown.
			selection = "wp_author_id=? AND is_feed_post IS NOT ? AND status IS NOT ?";
			args = new String[] { loggedInAuthorId + "", "1", "trash" };
		}

		final List<PostWithMediaDto> posts = new ArrayList<>();

		// Ordering by _id DESC puts the most recently inserted rows first.
		Cursor cursor = getReadableDatabase().query("posts", projection, selection, args, null, null, "_id DESC");
		if (cursor != null) {

			while (cursor.moveToNext()) {
				final PostWithMediaDto item = new PostWithMediaDto();
				item.itemId = cursor.getLong(0);
				item.title = cursor.getString(1);
				item.date = cursor.getString(2);
				item.modified = cursor.getString(3);
				item.status = cursor.getString(4);
				item.link = cursor.getString(5);

				// Drafts keep the DTO's default update flag and time, because the local-change
				// markers are read only for other statuses.
				if (!item.status.equals("draft")) {
					item.updatedLocally = cursor.getInt(6) == 1;
					item.localUpdateTime = cursor.getLong(7);
				}
				item.uploading = cursor.getShort(8) == 1;

				// load the attachment counts
				String[] groupArgs = new String[] { item.itemId + "" };
				// Returns one row per origin_type with its count; types other than image, video,
				// video_enc and audio are ignored below.
				String query = "SELECT origin_type, COUNT(origin_type) AS media_type FROM attachments WHERE post_row_id=? GROUP BY origin_type";
				Cursor groupCursor = getReadableDatabase().rawQuery(query, groupArgs);
				if (groupCursor != null) {
					while (groupCursor.moveToNext()) {
						String mediaType = groupCursor.getString(0);
						int count = groupCursor.getInt(1);

						if (mediaType.equals("image")) {
							item.imageCount = count;
						} else if (mediaType.equals("video") || mediaType.equals("video_enc")) {
							// Both video types add up; for example, two video rows and one
							// video_enc row give a count of three.
							item.videoCount += count;
						} else if (mediaType.equals("audio")) {
							item.audioCount = count;
						}
					}
					groupCursor.close();
				}

				String[] mediaProjection = new String[] { "_id", "origin_type", "origin_uri" };
				String mediaSelection = "post_row_id=?";
				String[] mediaArgs = new String[] { item.itemId + "" };
				List<Media> mediaItems = new ArrayList<>();

				Cursor mediaCursor = getReadableDatabase().query("attachments", mediaProjection, mediaSelection, mediaArgs, null, null, null);
				if (mediaCursor != null) {
					while (mediaCursor.moveToNext()) {
						long rowId = mediaCursor.getLong(0);
						String mediaType = mediaCursor.getString(1);

						// Audio attachments are counted above but left out of the media list.
						if (!mediaType.equals("audio")) {
							String uriString = mediaCursor.getString(2);

							Media media = new Media();
							media.rowId = rowId;
							media.origType = mediaType;
							media.origUri = uriString;
							mediaItems.add(media);
						}
					}
					mediaCursor.close();
				}

				item.mediaList = mediaItems;

				String[] locationProjection = new String[] { "meta_value" };
				String locationSelection = "post_row_id=? AND meta_key=?";
				String[] locationArgs = new String[] { item.itemId + "", "az_address" };
				Cursor locationCursor = getReadableDatabase().query("metas", locationProjection, locationSelection, locationArgs, null, null, null);
				if (locationCursor != null) {
					if (locationCursor.moveToFirst()) {
						// Only an az_address row sets this flag; stored coordinates without an
						// address do not.
						item.hasLocation = true;
					}
					locationCursor.close();
				}

				posts.add(item);
			}

			cursor.close();
		}

		return posts;
	}
}
