/*
 * Runs post uploads as a bound service, keyed by item id, and retries failed ones later.
 * startNewUploadTask takes a wake lock, records an UploadPostTask in runningTasks and runs it; the
 * task reports progress through the UploadTaskListener methods, which update a per-item
 * notification and broadcast status, and ends in onTaskSuccess or onTaskFailure. Both store an
 * UploadTaskResult, keep a failed item's config in failedTasks and call finishUpload, which posts
 * the final notification, releases the wake lock and schedules pending retries. A retry waits one
 * hour, bumps retry_count in the posts table, then restarts the upload on the main thread.
 */
package com.symeria.mojocorelib.wordpress;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.LongSparseArray;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.util.Broadcaster;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.symeria.mojocorelib.data.task.post.UploadPostTask;

public class UploadService extends Service implements BaseTaskCallback<UploadTaskResult>, UploadTaskListener {


    /**
     * Handed to every binding client; ServiceBinder.getService returns this instance so clients
     * call its methods directly.
     */
    private final IBinder binder = new ServiceBinder();
    private boolean started = false;
    /**
     * Uploads in flight by item id; an id present here blocks a second start for the same item.
     */
    private LongSparseArray<UploadPostTask> runningTasks;
    private LongSparseArray<NotificationCompat.Builder> notificationBuilders;
    private NotificationManagerCompat notificationManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Last result per item, kept after the task ends so clients can read it through
     * getResultForTask.
     */
    private LongSparseArray<UploadTaskResult> taskResults;
    /**
     * Configs of failed uploads waiting for a retry to be scheduled; items at the retry limit stay
     * here.
     */
    private LongSparseArray<UploadConfigDto> failedTasks;
    /**
     * Item ids with a retry pending on retryExecutor, so scheduleRetries does not queue them
     * twice; cleared when that item's task reports back.
     */
    private LongSparseArray<Boolean> scheduledRetries;
    private ScheduledThreadPoolExecutor retryExecutor;
    private UploadServiceListener serviceListener;

    @Override
    public void onCreate() {
        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference counted by default, so each acquire in startNewUploadTask needs
        // exactly one release in finishUpload.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadService");

        runningTasks = new LongSparseArray<>();
        taskResults = new LongSparseArray<>();
        notificationBuilders = new LongSparseArray<>();
        failedTasks = new LongSparseArray<>();
        scheduledRetries = new LongSparseArray<>();

        // Five core threads run the delayed retry runnables.
        retryExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(5);
        // Instead of throwing, a rejected runnable is put back into the executor's own queue.
        retryExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                LogUtils.w("Executor has rejected the Runnable");
                try {
                    executor.getQueue().put(r);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        notificationManager = NotificationManagerCompat.from(getApplicationContext());
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void startNewUploadTask(long itemId, UploadConfigDto configDto) {
        // A second call for an id already running only logs; it neither restarts the task nor
        // acquires the wake lock.
        if (runningTasks.indexOfKey(itemId) != -1) {
            LogUtils.v("Task already running for itemId : " + itemId);
        } else {

            wakeLock.acquire();

            UploadPostTask task = new UploadPostTask(this, itemId, configDto, this, this);
            // runningTasks is filled before run, so a result reported during run can still find
            // the task in onTaskSuccess.
            runningTasks.put(itemId, task);
            task.run();
        }
    }

    public int getRunningTaskCount() {
        return runningTasks.size();
    }

    public boolean hasRunningTaskForId(long itemId) {
        return runningTasks.indexOfKey(itemId) != -1;
    }

    public boolean hasTaskResultForId(long itemId) {
        return taskResults.indexOfKey(itemId) != -1;
    }

    public UploadTaskResult getResultForTask(long itemId) {
        return taskResults.get(itemId);
    }

    @Override
    public void onTaskSuccess(UploadTaskResult result) {

        // Stored before finishUpload, which reads it back to choose the notification text.
        taskResults.put(result.getItemId(), result);

        // Every non-success status, including uploaded-with-errors, queues the config for a retry;
        // the task must still be in runningTasks here.
        if (!result.isSuccess()) {
            UploadPostTask task = runningTasks.get(result.getItemId());
            failedTasks.put(result.getItemId(), task.getUploadConfig());
        }

        // A finished retry clears its mark so a later failure of the same item can be scheduled
        // again.
        if (scheduledRetries.indexOfKey(result.getItemId()) != -1) {
            scheduledRetries.remove(result.getItemId());
        }

        // Removed before finishUpload so hasRunningTaskForId and getRunningTaskCount already
        // exclude the item when the finished broadcast goes out.
        runningTasks.remove(result.getItemId());
        finishUpload(result.getItemId());
        // The listener fires for a full success and for a post uploaded with errors, not for
        // failure or cancellation.
        if (result.isSuccess() || result.isUploadedWithErrors()) {
            if (serviceListener != null) {
                serviceListener.onPostPublished(result.getItemId());
            }
        }
    }

    @Override
    public void onTaskResultNull() {
        LogUtils.e("Task result should never be null!");
    }

    @Override
    public void onTaskFailure(BaseAsyncTask task, String failureMessage) {
        // Handles a task that failed outright instead of returning a result; only UploadPostTask
        // instances are handled.
        LogUtils.e("Uncaught exception on UploadTask : " + failureMessage);

        if (task instanceof UploadPostTask) {
            UploadPostTask uploadTask = (UploadPostTask) task;
            UploadConfigDto configDto = uploadTask.getUploadConfig();
            String itemId = "" + configDto.itemId;
            String[] argsWhere = {itemId};

            ContentValues values = new ContentValues();
            // Resets the row's upload flags and marks it upload_error, matching the row on _id.
            values.put("updated", 0);
            values.put("updated_time", -1);
            values.put("uploading", 0);
            values.put("status", "upload_error");

            MojoDatabase.getInstance(getApplicationContext())
                    .getWritableDatabase()
                    .update("posts",
                            values,
                            "_id=?",
                            argsWhere);

            runningTasks.remove(configDto.itemId);
            // Records a failure under component "UNKNOWN" with the failure message, so
            // finishUpload shows the failed text and clients can read the cause.
            UploadTaskResult taskResult =
                    UploadTaskResult.onError(configDto.itemId,
                            new UploadException("UNKNOWN", failureMessage, null));
            taskResults.put(configDto.itemId, taskResult);
            failedTasks.put(configDto.itemId, configDto);

            if (scheduledRetries.indexOfKey(configDto.itemId) != -1) {
                scheduledRetries.remove(configDto.itemId);
            }
            // After failedTasks is filled, so that its retry pass schedules this item.
            finishUpload(configDto.itemId);
        }


    }

    @Override
    public void onCreateTaskNotif(long itemId, String title) {
        // Progress stays indeterminate until the first onTaskNotifProgress call supplies a
        // percentage.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setContentText("Starting post upload...")
                .setColor(getApplicationContext().getResources().getColor(R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_upload)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setProgress(0, 0, true);

        // The builder is kept per item so later updates change the same notification instead of
        // creating a new one.
        notificationBuilders.put(itemId, builder);
        // Notification ids are the item id narrowed to int; Java keeps the low 32 bits, so item
        // 4294967297 uses id 1.
        notificationManager.notify((int) itemId, builder.build());
        Broadcaster.broadcastPostUploadStatus(getApplicationContext(), itemId, "Starting post upload...");
    }

    @Override
    public void onTaskNotif(long itemId, String message) {
        // Expects onCreateTaskNotif to have run for this item and finishUpload not yet, since only
        // between them is a builder stored.
        NotificationCompat.Builder builder = notificationBuilders.get(itemId);
        builder.setContentText(message);
        notificationManager.notify((int) itemId, builder.build());
        Broadcaster.broadcastPostUploadStatus(getApplicationContext(), itemId, message);
    }

    @Override
    public void onTaskNotifProgress(long itemId, String message, int progress) {
        NotificationCompat.Builder builder = notificationBuilders.get(itemId);
        // Progress is read as a percentage out of 100; a value of 40 shows the bar 40 percent
        // full.
        builder.setContentText(message)
                .setProgress(100, progress, false);
        notificationManager.notify((int) itemId, builder.build());
        Broadcaster.broadcastPostUploadStatus(getApplicationContext(), itemId, message);
    }

    private void finishUpload(long itemId) {
        // Clients hear of the finish before the notification changes; the result is already in
        // taskResults by now.
        Broadcaster.broadcastPostUploadFinished(getApplicationContext(), itemId);
        NotificationCompat.Builder builder = notificationBuilders.get(itemId);
        UploadTaskResult taskResult = taskResults.get(itemId);

        // The status checks are exclusive, so one branch picks the text; resId stays 0 only for a
        // status outside 0 to 3.
        int resId = 0;
        if (taskResult.isSuccess()) {
            resId = R.string.upload_status_success;
        } else if (taskResult.isCancelled()) {
            resId = R.string.upload_status_cancelled;
        } else if (taskResult.isFailure()) {
            resId = R.string.upload_status_failed;
        } else if (taskResult.isUploadedWithErrors()) {
            resId = R.string.upload_status_uploaded_with_errors;
        }

        // A max of 0 with indeterminate off removes the progress bar from the notification.
        builder.setProgress(0, 0, false).setContentText(getString(resId));
        notificationManager.notify((int) itemId, builder.build());
        // Dropping the builder ends updates for this item; a restart builds a new one in
        // onCreateTaskNotif.
        notificationBuilders.remove(itemId);
        wakeLock.release();
        // Every finish re-scans all failed items, not only the one that just ended.
        if (failedTasks.size() > 0) {
            scheduleRetries();
        }
    }

    private boolean shouldRetry(long itemId) {
        // Reads the row's retry_count; a null cursor or a missing row allows the retry.
        String[] argsWhere = {itemId + ""};
        String[] columns = {"retry_count"};
        Cursor cursor = MojoDatabase.getInstance(getApplicationContext())
                .getWritableDatabase()
                .query("posts",
                        columns,
                        "_id=?",
                        argsWhere,
                        null,
                        null,
                        null);

        boolean shouldRetry = true;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int retryCount = cursor.getInt(0);
                // At most five retries: a stored count of 4 retries again, a count of 5 stops.
                shouldRetry = retryCount < 5;
            }
            cursor.close();
        }

        return shouldRetry;
    }

    private void scheduleRetries() {

        // Items already pending or at the limit stay in failedTasks and are checked again on the
        // next finish.
        for (int i = 0; i < failedTasks.size(); i++) {
            long key = failedTasks.keyAt(i);

            if (scheduledRetries.indexOfKey(key) == -1 && shouldRetry(key)) {

                LogUtils.v("Task for ID " + key + " scheduled to retry");
                // Each retry waits 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
                retryExecutor.schedule(new TaskScheduleRunnable(failedTasks.get(key)), 60 * 60 * 1000, TimeUnit.MILLISECONDS);
                scheduledRetries.put(key, true);
                failedTasks.remove(key);
                // the removed entry shifts the following ones down by one index
                i--;
            } else {
                LogUtils.v("Task for ID " + key + " already scheduled or reached retry limit");
            }
        }
    }

    /**
     * Only one listener is held; a new call replaces the old one, and null stops the publish
     * callbacks.
     */
    public void setServiceListener(UploadServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public class ServiceBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    /**
     * Scheduled on retryExecutor, so run executes on a pool thread, not the main thread.
     */
    public class TaskScheduleRunnable implements Runnable {
        UploadConfigDto config;

        TaskScheduleRunnable(UploadConfigDto config) {
            this.config = config;
        }

        @Override
        public void run() {
            // Bind order follows the statement: the current time in milliseconds fills
            // last_retry_time, then the item id selects the row.
            String[] argsWhere = {System.currentTimeMillis() + "", config.itemId + ""};
            // The count rises before the restart, so shouldRetry sees the new value if this retry
            // fails too.
            MojoDatabase.getInstance(UploadService.this.getApplicationContext())
                    .getWritableDatabase()
                    .execSQL("UPDATE posts SET retry_count=retry_count + 1,last_retry_time=? WHERE _id=?",
                            argsWhere
                    );
            // The service's lists and wake lock are kept on the main thread, where the task
            // callbacks run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UploadService.this.startNewUploadTask(config.itemId, config);
                }
            });
        }
    }
}
