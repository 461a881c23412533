/*
 * Three outcomes a task can report to its caller: a result, a null result, or a failure with a
 * message.
 */
package com.symeria.athena.tasks.callbacks;

import com.symeria.athena.tasks.BaseAsyncTask;

public interface BaseTaskCallback<Result> {

    void onTaskSuccess(Result result);

    void onTaskResultNull();

    void onTaskFailure(BaseAsyncTask task, String errorMessage);

}
