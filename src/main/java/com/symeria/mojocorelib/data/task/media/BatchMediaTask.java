/*
 * Saves the media list for a local post in one background run. It makes sure the post row exists,
 * inserts an attachment row for each kept item along with its position, deletes the attachment
 * rows that match the removed items, and then marks the post as needing an update.
 * ensurePostPersisted must run before the post id lookup, because it can replace postRowId with
 * the row id of a newly inserted draft, and the inserts and deletes then use that value. Unless an
 * exception is thrown, the result is true.
 */
package com.symeria.mojocorelib.data.task.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.List;

public class BatchMediaTask extends MojoAsyncTask<Boolean> {


    /**
     * Items to store, in display order; the list index of each becomes its mediaIndex.
     */
    private List<MojoMediaDto> mediaList;
    /**
     * Items whose attachment rows are deleted; null or empty means no delete runs.
     */
    private List<MojoMediaDto> removedMedia;
    /**
     * Read once from preferences when the task is built, then used for the draft post and every
     * attachment insert.
     */
    private long authorId;
    /**
     * Not final, because ensurePostPersisted may overwrite it with the row id returned for a new
     * draft post.
     */
    private long postRowId;

    public BatchMediaTask(Context context, long postRowId,
                          List<MojoMediaDto> mediaList, List<MojoMediaDto> removedMedia,
                          BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.postRowId = postRowId;
        this.mediaList = mediaList;
        this.removedMedia = removedMedia;
        this.authorId = WordpressPreferenceHelper.with(context).getWordPressUserId();
    }

    @Override
    protected Boolean exec() throws Exception {
        SQLiteDatabase db = getWritableDatabase();

        // check to see if the current article has persisted... otherwise persist
        ensurePostPersisted();

        // Looked up after ensurePostPersisted, so it uses the possibly replaced postRowId.
        long postId = getPostIdFromDatabase(postRowId);
        for (int i = 0; i < mediaList.size(); i++) {
            MojoMediaDto dto = mediaList.get(i);

            Media media = new Media().withCaption(dto.caption);

            // Only "image" gets media type image, and every other type is stored as "file". Both
            // video and video_enc get a video MIME type and audio gets an audio one, while any
            // other type leaves the MIME type unset.
            if (dto.type.equals("image")) {
                media.setMediaType("image");
                media.setMimeType(MimeUtil.getImageMimeType(dto.uri));
            } else {
                media.setMediaType("file");
                if (dto.type.equals("video") || dto.type.equals("video_enc")) {
                    media.setMimeType(MimeUtil.getVideoMimeType(dto.uri));
                } else if (dto.type.equals("audio")) {
                    media.setMimeType(MimeUtil.getAudioMimeType(dto.uri));
                }
            }
            media.origId = dto.origId;
            media.origType = dto.type;
            media.origUri = dto.uri;
            // Records the item's position in mediaList so the stored order can be rebuilt.
            media.mediaIndex = i;

            // One attachment row per item, tied to both postId and the local postRowId, with the
            // item's origId passed as the last argument.
            DatabaseUtil.insertAttachment(getWritableDatabase(), WpConfig.getCurrentBlogId(context), authorId, postId, postRowId, media, dto.origId);
        }

        // remove deleted items
        if (removedMedia != null && removedMedia.size() > 0) {
            // The size check above matters because an empty list would produce "AND ()", which is
            // not valid SQL.
            StringBuilder whereClause = new StringBuilder();

            // One slot holds the post row id, plus one slot per removed item; each item adds
            // exactly one placeholder, so the arguments and placeholders line up.
            String[] args = new String[removedMedia.size() + 1];

            whereClause.append("post_row_id").append("=? AND (");
            args[0] = "" + postRowId;


            for (int i = 0; i < removedMedia.size(); i++) {
                MojoMediaDto dto = removedMedia.get(i);
                // Items with an origId other than -1 match on origin_id, and the rest match on
                // origin_uri. For example, removed items with origId 5 and with origId -1 and uri
                // u build "post_row_id=? AND (origin_id=? OR origin_uri=?)" with args [postRowId,
                // "5", u].
                if (dto.origId != -1) {
                    whereClause.append("origin_id").append("=?");
                    args[i + 1] = "" + dto.origId;
                } else {
                    whereClause.append("origin_uri").append("=?");
                    args[i + 1] = dto.uri;
                }
                // OR goes only between terms, so the group never ends with a dangling OR.
                if (i != (removedMedia.size() - 1)) {
                    whereClause.append(" OR ");
                }
            }
            whereClause.append(")");

            db.delete("attachments", whereClause.toString(), args);
        }

        // update the post flag... this tells the System that the post requires updating
        setUpdatedFlag(postRowId);

        return true;
    }


    /**
     * Looks for a posts row whose _id equals postRowId. If none exists, it inserts a draft titled
     * "Draft-" plus postRowId, with wp_post_id -1 and status draft, and stores the returned row id
     * in postRowId. If the cursor is null, nothing is inserted.
     */
    private void ensurePostPersisted() {
        String[] cols = new String[]{
                "_id"
        };
        String[] args = new String[]{
                "" + postRowId
        };

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("posts", cols, "_id=?", args, null, null, null);
        if (c != null) {
            if (c.getCount() == 0) {         // the article was not yet saved... since we need to make sure the caption is persisted then we need to save the Post!
                LogUtils.v("Post has not been saved yet; persisting...");
                ContentValues values = new ContentValues();
                values.put("blog_id", blogId);
                values.put("wp_author_id", authorId);
                values.put("title", "Draft-" + postRowId);
                values.put("wp_post_id", -1);
                values.put("status", "draft");

                postRowId = DatabaseUtil.insertPost(getWritableDatabase(), blogId, authorId, -1L, postRowId, values);
            }
            c.close();
        }
    }
}
