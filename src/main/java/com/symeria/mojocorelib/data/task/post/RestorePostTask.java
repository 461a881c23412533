/*
 * Marks each listed local post as live again, one row at a time. For every id it reads the row's
 * WordPress id from the local "posts" table. If that id is not -1, it first asks the WordPress API
 * to set the remote post to "publish" and only then writes "publish" locally. An id of -1 means
 * the post was never sent, so the local row becomes "draft" with no network call. A failed remote
 * call throws and ends the whole run, so rows already handled keep their new status and later ids
 * are left untouched.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.model.Post;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class RestorePostTask extends MojoAsyncTask<Boolean> {

    /**
     * Holds the caller's list itself rather than a copy, so a change made to that list before exec
     * runs is still seen.
     */
    List<Long> postIds;

    public RestorePostTask(Context context, List<Long> ids, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        postIds = ids;
    }

    /**
     * Wraps the single id in a new one-element list so exec can treat both constructors the same
     * way.
     */
    public RestorePostTask(Context context, long id, BaseTaskCallback<Boolean> callback) {
        super(context, callback);

        postIds = new ArrayList<>();
        postIds.add(id);
    }

    @Override
    protected Boolean exec() throws Exception {

        for (long articleId : postIds) {
            // The same string argument selects the row in both the query and the later update.
            String[] whereArgs = {"" + articleId};
            String[] columns = {
                "wp_post_id"
            };

            // Only wp_post_id is fetched, so it is column 0 below. An id with no matching row
            // makes moveToFirst return false and is skipped without an error.
            Cursor postItem = getReadableDatabase().query("posts", columns, "_id=?", whereArgs, null, null, null);
            if (postItem != null) {
                if (postItem.moveToFirst()) {
                    // get the wordpress ID
                    long wordpressId = postItem.getLong(0);

                    // Create content values
                    ContentValues articleValues = new ContentValues();

                    // any article with an ID of -1 means it was never sent to wordpress, should be marked as draft
                    if (wordpressId != -1L) {
                        // Send to wordpress as published
                        Post wpPost = new Post();
                        wpPost.withId(wordpressId).withStatus("publish");
                        // Retrofit's execute() blocks until the HTTP reply arrives, so this loop
                        // makes one synchronous request per published post.
                        Response resp = getClientRetrofit().updatePost(wpPost).execute();

                        // Throwing here also skips the local update, so this row keeps its old
                        // status while earlier rows stay changed.
                        if (!resp.isSuccessful())
                            throw new Exception("Unable to set Post " + wordpressId + " as PUBLISHED : " + parseErrorResponse(resp));

                        LogUtils.v("Post " + wordpressId + " moved to PUBLISHED");
                        articleValues.put("status", "publish");
                    } else
                        articleValues.put("status", "draft");

                    // Update article status
                    getWritableDatabase().update("posts", articleValues, "_id=?", whereArgs);
                }

                postItem.close();
            }
        }

        // Reached only when every id was handled; failures surface as exceptions, never as false.
        return true;
    }
}
