package com.symeria.athena.tasks.callbacks;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.utils.LogUtils;

/**
 * Class to implement when the onTaskSuccess can be ignored. Callback will
 * still report if process fails
 */
public abstract class SimpleNoResultTaskCallback<Result> implements BaseTaskCallback<Result> {

    /**
     * A successful result is dropped, but onTaskResultNull stays abstract, so subclasses must
     * still implement it.
     */
    @Override
    public void onTaskSuccess(Result result) {
        // ignore
    }

    /**
     * Failures are only logged as a warning that names the task's class.
     */
    @Override
    public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
        LogUtils.w("Error while running task (" + task.getClass().getSimpleName() + ") : " + errorMessage);
    }

}
