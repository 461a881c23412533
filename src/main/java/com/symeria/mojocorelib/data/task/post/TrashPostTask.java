/*
 * Moves each listed post to the "trash" status, both locally and, where needed, on WordPress. For
 * every id it reads the row's WordPress id and local status. Posts whose status is not "draft" get
 * a remote delete call first; drafts are taken to exist only locally and skip the network. The
 * local row is set to "trash" whatever the remote call returned. A failed remote request is only
 * logged, so a run over many ids continues past it.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class TrashPostTask extends MojoAsyncTask<Boolean> {

    /**
     * Holds the list passed in as-is; the single-id constructor builds a one-element list instead.
     */
    private List<Long> postIds;

    public TrashPostTask(Context context, List<Long> ids, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        postIds = ids;
    }

    public TrashPostTask(Context context, long id, BaseTaskCallback<Boolean> callback) {
        super(context, callback);

        postIds = new ArrayList<>();
        postIds.add(id);
    }

    @Override
    protected Boolean exec() throws Exception {

        for (long articleId : postIds) {
            String[] whereArgs = {"" + articleId};
            String[] columns = {
                "wp_post_id",
                "status"
            };

            // Column 0 is wp_post_id and column 1 is status, matching the getLong(0) and
            // getString(1) reads. Ids with no row are skipped.
            Cursor postItem = getReadableDatabase().query("posts", columns, "_id=?", whereArgs, null, null, null);
            if (postItem != null) {
                if (postItem.moveToFirst()) {
                    // get the wordpress ID
                    long wordpressId = postItem.getLong(0);

                    // check if this post is draft or not
                    String status = postItem.getString(1);
                    // TextUtils.equals accepts null, so a row whose status is null counts as not
                    // draft and still triggers the remote call.
                    boolean isDraft = TextUtils.equals(status, "draft");

                    // If the post is NOT draft, send to wordpress as trashed
                    if (!isDraft) {
                        // Set as deleted
                        Response resp = getClientRetrofit().deletePost(wordpressId, false).execute();
                        // Unlike the restore task, a non-successful reply does not throw; the loop
                        // logs it and still marks the row as trashed.
                        if (resp.isSuccessful())
                            LogUtils.v("Post " + wordpressId + " moved to TRASH");
                        else
                            LogUtils.w("Unable to set Post " + wordpressId + " as TRASH : " + parseErrorResponse(resp));
                    }

                    // Create content values
                    ContentValues articleValues = new ContentValues();

                    // Runs for drafts and for every remote outcome, so the local row always ends
                    // as "trash". Only an exception thrown by execute() can stop it.
                    articleValues.put("status", "trash");

                    // Update article status
                    getWritableDatabase().update("posts", articleValues, "_id=?", whereArgs);
                }

                postItem.close();
            }
        }

        // True whenever the loop ends normally, even if some remote deletes failed.
        return true;
    }
}
