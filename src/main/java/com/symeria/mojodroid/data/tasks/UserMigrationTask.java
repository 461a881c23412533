/*
 * Reconciles the locally stored WordPress user ID with the server's user for the logged-in email.
 * When the two differ, it adopts the server ID and username, moves the old ID's posts to the new
 * one as drafts, and resets the server IDs on every meta row; only this case returns true. When
 * they match, it fetches the user again and caches it in the database for the current blog,
 * returning false.
 */
package com.symeria.mojodroid.data.tasks;

import android.content.ContentValues;
import android.content.Context;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import retrofit2.Response;

/**
 * A task that synchronises the local user's ID to the server's one (migrates the ID).
 *
 */
public class UserMigrationTask extends MojoAsyncTask<Boolean> {

    public UserMigrationTask(Context context, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean exec() throws Exception {

        String email = LoginAccountHelper.with(context).getUserEmail();

        // If this request fails, nothing is changed and the task returns false.
        Response<User> response = getClientRetrofit().getUserFromEmail(email).execute();
        if (response.isSuccessful()) {
            User user = response.body();

            long localId = WordpressPreferenceHelper.with(context).getWordPressUserId();

            if (user.getId() != localId) {
                LogUtils.w("Current local user ID not the same as server ID");

                // Set the ID we got from wp
                WordpressPreferenceHelper.with(context).setWordPressUserId(user.getId()).setWordPressUsername(user.getUsername());
                // Update all POSTs with the new User ID
                ContentValues cv = new ContentValues();
                // Only posts whose wp_author_id equals the old local ID are rewritten, and each
                // one also gets status draft and wp_post_id -1.
                cv.put("wp_author_id", user.getId());
                cv.put("status", "draft");
                cv.put("wp_post_id", -1);

                int updatedRows = getWritableDatabase().update("posts", cv, "wp_author_id=?", new String[]{"" + localId});
                LogUtils.v("Updated " + updatedRows + " Post rows with new User ID");


                // Reset all meta rows
                cv.clear();
                cv.put("wp_meta_id", -1);
                cv.put("wp_post_id", -1);
                // The null where clause resets every metas row, not just the rows of the moved
                // posts.
                updatedRows = getWritableDatabase().update("metas", cv, null, null);
                LogUtils.v("Resetting " + updatedRows + " Meta rows for User ID change");

                return true;
            } else {
                // Just update cache...
                response = getClientRetrofit().getUser(user.getId()).execute();
                // A failed refetch is ignored, and the result is false either way.
                if (response.isSuccessful()) {
                    long blogId = WpConfig.getCurrentBlogId(context);
                    DatabaseUtil.insertUser(getWritableDatabase(), blogId, response.body());
                }
            }
        }
        return false;
    }
}
