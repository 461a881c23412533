/*
 * Base for callbacks that need only onTaskSuccess: null results are ignored and failures are
 * logged as warnings naming the task's class.
 */
package com.symeria.athena.tasks.callbacks;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.utils.LogUtils;

public abstract class SimpleTaskCallback<Result> implements BaseTaskCallback<Result> {

    @Override
    public void onTaskResultNull() {
        // ignore
    }

    @Override
    public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
        LogUtils.w("Error while running task (" + task.getClass().getSimpleName() + ") : " + errorMessage);
    }
}
