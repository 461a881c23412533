package com.symeria.mojodroid.data.tasks.stream;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask to retrieve all downloaded posts
 */
public class PostViewItemsTask extends MojoAsyncTask<List<Long>> {

    public PostViewItemsTask(Context appContext, BaseTaskCallback<List<Long>> callback) {
        super(appContext, callback);
    }

    @Override
    protected List<Long> exec() throws Exception {
        String[] columns = new String[] { "wp_post_id" };
        String[] args = new String[] { "publish", "upload_with_error" };
        String selection = "status=? OR status=?";

        List<Long> postIds = new ArrayList<>();
        // The posts the feed lists (status publish or upload_with_error) are returned, newest
        // first, as wp_post_id values. With no rows, the list is empty rather than null.
        Cursor c = getReadableDatabase().query("posts", columns, selection, args, null, null, "date DESC");
        if (c != null) {
            while (c.moveToNext()) {
                postIds.add(c.getLong(0));
            }
            c.close();
        }
        return postIds;
    }
}
