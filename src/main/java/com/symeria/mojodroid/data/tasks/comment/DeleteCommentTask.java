/*
 * Deletes one comment on the server and removes the matching local row only after a successful
 * response. The result is true exactly when the server call succeeded.
 */
package com.symeria.mojodroid.data.tasks.comment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

public class DeleteCommentTask extends MojoAsyncTask<Boolean> {

    private long commentId;

    public DeleteCommentTask(Context context, long commentId, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.commentId = commentId;
    }

    @Override
    protected Boolean exec() throws Exception {
        boolean success = false;

        // delete comment from server
        if (getClientRetrofit().deleteComment(commentId).execute().isSuccessful()) {
            success = true;

            // delete from db
            String[] args = { commentId + "" };
            SQLiteDatabase db = getWritableDatabase();
            // Rows are matched on the WordPress comment id, not the local _id, so every local row
            // carrying that id is removed.
            db.delete("comments", "wp_comment_id=?", args);
        }

        return success;
    }
}
