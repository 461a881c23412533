/*
 * Reads the stored WordPress username and asks the admin API for that user. On success it saves
 * the returned role in WordPress preferences, and its Boolean result reports whether the lookup
 * succeeded.
 */
package com.symeria.mojodroid.data.tasks;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import retrofit2.Response;

/**
 * A task that fetches the current user's role through the admin client and stores it locally.
 */
public class UserAccessCheckTask extends MojoAsyncTask<Boolean> {

    public UserAccessCheckTask(Context context, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean exec() throws Exception {

        String username = WordpressPreferenceHelper.with(context).getWordPressUsername();

        // execute() blocks until the response arrives, and an I/O error propagates out of exec
        // instead of producing false.
        Response<User> response = getAdminClientRetrofit().getUserFromLogin(username).execute();
        if (response.isSuccessful()) {
            User author = response.body();
            WordpressPreferenceHelper.with(context).setWordPressRole(author.getRole());
            return true;
        } else {
            // A non-2xx response, such as an unknown username, leaves the stored role unchanged.
            return false;
        }
    }
}
