/*
 * Posts a new comment by the signed-in WordPress user on one post. Once the server accepts it, the
 * task stores the server's returned copy in the local database. The author's display name is read
 * from the local users table before the request, so the comment carries both the author id and the
 * name.
 */
package com.symeria.mojodroid.data.tasks.comment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.WPGeneric;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import retrofit2.Call;
import retrofit2.Response;

public class CreateCommentTask extends MojoAsyncTask<Boolean> {

    private long postId;
    private String content;

    public CreateCommentTask(Context context, long postId, String content, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.postId = postId;
        this.content = content;
    }

    @Override
    protected Boolean exec() throws Exception {
        // Stays null when no users row matches the author id, and the comment is then sent without
        // a name.
        String authorName = null;
        long authorId = WordpressPreferenceHelper.with(context).getWordPressUserId();

        String[] columns = {"full_name"};
        // The id is turned into a string because SQLiteDatabase.query takes its selection
        // arguments as a String array.
        String[] args = {authorId + ""};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("users",
                columns,
                "wp_author_id=?",
                args, null, null, null);
        if (cursor != null) {
            // Only the first matching row is read; any further rows with the same author id are
            // ignored.
            if (cursor.moveToFirst()) {
                authorName = cursor.getString(0);
            }
            cursor.close();
        }

        // The stored user id is narrowed to int for the author field, and the text is sent as the
        // raw part of a WPGeneric.
        Comment comment = new Comment()
                .withAuthor((int) authorId)
                .withAuthorName(authorName)
                .withPost(postId)
                .withContent(new WPGeneric().withRaw(content));

        // insert comment to server
        Call<Comment> call = getAdminClientRetrofit().createComment(comment);
        // execute() runs the request synchronously on the task's thread, so a network failure
        // throws out of exec instead of returning false.
        Response<Comment> response = call.execute();
        boolean success = false;
        // Only a successful response is stored, using the response body rather than the locally
        // built object, filed under the inherited blogId.
        if (response.isSuccessful()) {
            success = true;

            // insert comment to db
            DatabaseUtil.insertComment(getWritableDatabase(), blogId, response.body());
        }

        return success;
    }
}
