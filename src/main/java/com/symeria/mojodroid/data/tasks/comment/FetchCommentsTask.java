/*
 * Downloads the comment list through the admin client and stores every returned comment in the
 * local database under the inherited blogId. A failed response is reported by throwing with the
 * parsed error, so a run that completes always yields true.
 */
package com.symeria.mojodroid.data.tasks.comment;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Comment;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FetchCommentsTask extends MojoAsyncTask<Boolean> {

    public FetchCommentsTask(Context context, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean exec() throws Exception {
        Call<List<Comment>> call = getAdminClientRetrofit().getComments();
        Response<List<Comment>> response = call.execute();

        if (response.isSuccessful()) {
            // Comments are inserted one at a time, with getWritableDatabase() called for each; an
            // empty list inserts nothing and still returns true.
            for (Comment comment : response.body()) {
                DatabaseUtil.insertComment(getWritableDatabase(), blogId, comment);
            }
        } else {
            throw new Exception("Error while fetching comments : " + parseErrorResponse(response));
        }

        return true;
    }

}
