/*
 * Reads the attachment rows of one local post for the current blog and author, and turns each row
 * into a Media object holding its row id, remote media id, origin type, origin URI, caption and
 * upload state. An optional origin type narrows the query, and without it every type is returned.
 * The list is empty when the cursor is null or has no rows.
 */
package com.symeria.mojocorelib.data.task.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class QueryMediaTask extends MojoAsyncTask<List<Media>> {

    private long postRowId;
    /**
     * Optional filter; null drops the origin_type condition.
     */
    private String originType;

    public QueryMediaTask(Context context, long postRowId, String originType,
            BaseTaskCallback<List<Media>> callback) {
        super(context, callback);
        this.postRowId = postRowId;
        this.originType = originType;
    }

    /**
     * Builds a query with no origin type filter.
     */
    public QueryMediaTask(Context context, long postRowId,
            BaseTaskCallback<List<Media>> callback) {
        this(context, postRowId, null, callback);
    }

    @Override
    protected List<Media> exec() throws Exception {

        List<Media> mediaList = new ArrayList<>();

        // Blog and author are read when the task runs, so rows saved under another blog or user
        // are not returned.
        long blogId = WpConfig.getCurrentBlogId(context);
        long authorId = WordpressPreferenceHelper.with(context).getWordPressUserId();

        String[] columns = new String[]{
                "_id",
                "wp_media_id",
                "origin_type",
                "origin_uri",
                "caption",
                "upload_state"
        };

        String where = null;
        String[] args = null;
        // Each args array follows the column order given to getSelection, because SQLite binds
        // arguments by position.
        if (originType != null) {
            where = DatabaseUtil.getSelection("blog_id", "wp_author_id", "post_row_id", "origin_type");
            args = new String[]{
                    "" + blogId,
                    "" + authorId,
                    "" + postRowId,
                    originType
            };
        } else {
            where = DatabaseUtil.getSelection("blog_id", "wp_author_id", "post_row_id");
            args = new String[]{
                    "" + blogId,
                    "" + authorId,
                    "" + postRowId
            };
        }

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query("attachments", columns, where, args, null, null, null);

        if (c != null) {

            while (c.moveToNext()) {
                Media m = new Media();
                // Indexes 0 to 5 follow the order of the columns array above; reordering one
                // requires reordering the other.
                m.rowId = c.getLong(0);
                m.setId(c.getLong(1));
                m.origType = c.getString(2);
                m.origUri = c.getString(3);
                m.withCaption(c.getString(4));
                m.uploadState = c.getInt(5);
                mediaList.add(m);
            }
            c.close();
        }

        return mediaList;
    }
}
