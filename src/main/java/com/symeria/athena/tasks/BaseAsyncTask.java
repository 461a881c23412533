package com.symeria.athena.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.symeria.athena.BaseActivity;
import com.symeria.athena.BaseApplication;
import com.symeria.athena.gson.ByteArrayToBase64TypeAdapter;
import com.symeria.athena.okhttp.OkHttpClientUtil;
import com.symeria.athena.okhttp.request.JsonRequest;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base class for all AsyncTasks<br/>
 * To implement any custom Gson type adapter override {@link #getGsonBuilder()},
 * the default GsonBuilder includes a adapter for {@link ByteArrayToBase64TypeAdapter}
 */

public abstract class BaseAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

    private static final Executor poolExecutor = AsyncTaskPoolExecutor.getInstance();
    private static final Executor serialExecutor = AsyncTaskSerialExecutor.getInstance();

    protected Context context;
    protected OkHttpClient okHttpClient;
    protected Gson gson;

    protected BaseTaskCallback<Result> callback;
    protected boolean taskFailed = false;
    protected Exception taskException;

    private SQLiteOpenHelper databaseHelper;
    private SQLiteDatabase database;

    /**
     * Creates a new asynchronous task.
     *
     * @param context  the context in which this Task operates
     * @param callback the callback to run when the task is completed
     */
    public BaseAsyncTask(Context context, BaseTaskCallback<Result> callback) {
        this.context = context;
        this.callback = callback;

        // These overridable methods run inside the constructor, before any subclass field
        // initializers have run.
        okHttpClient = OkHttpClientUtil.getOkHttpClient(context);
        gson = getGsonBuilder().create();
        databaseHelper = getDatabaseInstance(context);
    }

    /**
     * Extend this method to initialize the database helper for this AsyncTask
     */
    protected SQLiteOpenHelper getDatabaseInstance(Context context) {
        return null;
    }

    /**
     * Extend this method to provide a custom GsonBuilder for task
     */
    protected GsonBuilder getGsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // add custom type adapters
        gsonBuilder.registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter());
        return gsonBuilder;
    }

    /**
     * Start the task on a background thread, such that it returns quickly
     */
    public void run(Void... params) {
        // AsyncTask allows only one execution, so calling run or runOnSerialExecutor a second time
        // throws IllegalStateException.
        executeOnExecutor(poolExecutor, params);
    }

    /**
     * If serial execution should be enforced on the execution of this task
     */
    public void runOnSerialExecutor(Void... params) {
        executeOnExecutor(serialExecutor, params);
    }

    /**
     * Runs on a background thread. Any Exception thrown here marks the task as failed, and its
     * message is passed to onTaskFailure.
     */
    protected abstract Result exec() throws Exception;

    @Override
    protected Result doInBackground(Void... params) {
        Result result = null;
        try {
            result = exec();
        } catch (Exception e) {
            e.printStackTrace();
            taskFailed = true;
            taskException = e;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        try {
            // execute callback
            if (callback != null && isContextVisible()) {
                // Failure is checked first because a failed task also has a null result. The
                // reported message may be null.
                if (taskFailed) {
                    callback.onTaskFailure(BaseAsyncTask.this, taskException.getMessage());
                } else if (result != null) {
                    callback.onTaskSuccess(result);
                } else {
                    callback.onTaskResultNull();
                }
            }
        } catch (Exception e) {
            // Because the exception is caught, the database reference below is still released even
            // if a callback throws.
            LogUtils.e("Unable to execute callback for task : " + this.getClass().getSimpleName(), e);
        }

        // release database reference
        if (database != null && database.isOpen()) {
            // This runs after the callbacks so that they can still use the database.
            database.releaseReference();
        }
    }

    /**
     * Execute Http request and always ignore any local cache
     */
    protected Response executeRequest(JsonRequest request) throws IOException {
        // ignore the local cache
        return executeRequest(request, true);
    }

    /**
     * Execute Http request and handle response cache
     */
    protected Response executeRequest(JsonRequest request, boolean ignoreCache) throws IOException {
        // ignoreCache becomes the request's noCache flag. execute() blocks, so this belongs in
        // exec(), and the caller must close the returned Response.
        Request okRequest = request.getRequest(ignoreCache);
        Call call = okHttpClient.newCall(okRequest);
        return call.execute();
    }

    protected boolean isResponseNotModified(Response response) {
        // A 304 answers a matching If-None-Match, meaning the caller's copy is still current.
        return (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED);
    }

    protected SQLiteDatabase getReadableDatabase() {
        if (null == databaseHelper) {
            // Subclasses must override getDatabaseInstance to return a helper before any database
            // access.
            throw new IllegalStateException("Database has not been set");
        }

        if (null == database) {
            // The first handle opened is reused for all later reads in this task.
            database = databaseHelper.getReadableDatabase();
        }
        return database;
    }

    protected SQLiteDatabase getWritableDatabase() {
        if (null == databaseHelper) {
            throw new IllegalStateException("Database has not been set");
        }

        // A read-only handle is replaced by a writable one. After that, reads also get the
        // writable handle.
        if (null == database || database.isReadOnly()) {
            database = databaseHelper.getWritableDatabase();
        }
        return database;
    }

    private boolean isContextVisible() {
        if (context == null) return false;
        if (context instanceof BaseActivity) {
            // the visibility result does not affect the outcome
            BaseApplication.isActivityVisible(context.getClass().getSimpleName());
        }
        return true;
    }

}
