/*
 * Base for background tasks that work against the local database and a WordPress REST API. It
 * fixes the current blog id when constructed, hands subclasses the MojoDatabase helper, and builds
 * the user and admin Retrofit clients lazily, once per task instance. It also offers shared
 * helpers to map a local post row to its remote post id, flag a row as locally changed, and turn
 * failed responses into readable text or log lines.
 */
package com.symeria.mojocorelib.data.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public abstract class MojoAsyncTask<Result> extends BaseAsyncTask<Result> {
    protected long blogId;
    /**
     * Both clients are created on first use and reused for the rest of this task instance.
     */
    private WpClientRetrofit client;
    private WpClientRetrofit adminClient;

    public MojoAsyncTask(final Context context, BaseTaskCallback<Result> callback) {
        super(context, callback);
        // Read once here, so every query this task makes uses the same blog even if the current
        // blog changes meanwhile.
        blogId = WpConfig.getCurrentBlogId(context);
    }

    protected WpClientRetrofit getClientRetrofit() {
        if (client == null) {
            String username = WordpressPreferenceHelper.with(context).getWordPressUsername();
            String password = PasswordHashUtil.encrypt(username);
            client = WpConfig.getClient(context, username, password);
        }
        return client;
    }

    protected WpClientRetrofit getAdminClientRetrofit() {
        if (adminClient == null) {
            adminClient = WpConfig.getAdminClient(context);
        }
        return adminClient;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseInstance(Context context) {
        return MojoDatabase.getInstance(context);
    }

    protected long getPostIdFromDatabase(long itemId) {
        // -1 is returned when no row has this _id or the cursor is null.
        long postId = -1;
        final String[] columns = {"wp_post_id"};
        String selection = "_id=?";
        String[] selectionArgs = {"" + itemId};
        final SQLiteDatabase database = getReadableDatabase();
        final Cursor postCursor = database.query("posts", columns, selection, selectionArgs, null, null, null);
        if (postCursor != null) {
            if (postCursor.moveToFirst()) {
                postId = postCursor.getLong(0);
            }
            postCursor.close();
        }
        return postId;
    }

    protected boolean setUpdatedFlag(long itemId) {
        boolean postUpdated = false;
        final ContentValues postValues = new ContentValues();
        postValues.put("updated", 1);
        postValues.put("updated_time", System.currentTimeMillis());
        String selection = "_id=?";
        String[] selectionArgs = {"" + itemId};
        int updatedCount = getWritableDatabase().update("posts", postValues, selection, selectionArgs);
        // True only when exactly one row matched; zero means no row had this _id.
        if (updatedCount == 1) {
            postUpdated = true;
        }
        return postUpdated;
    }

    /**
     * Prefers the error body over the status message; if reading the body throws, the status
     * message is kept, and a null response yields a fixed text.
     */
    protected String parseErrorResponse(Response response) {
        String responseStr = "Response was null";
        if (response != null) {
            responseStr = response.message();
            final ResponseBody responseBody = response.errorBody();
            if (responseBody != null) {
                try {
                    responseStr = responseBody.string();
                } catch (IOException e) {
                }
            }
        }
        return responseStr;
    }

    protected void onError(String msg, final ResponseBody responseBody) {
        LogUtils.w(msg);
        if (responseBody != null) {
            try {
                // string() consumes the body, so it cannot be read again after this.
                LogUtils.w("Response : " + responseBody.string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
