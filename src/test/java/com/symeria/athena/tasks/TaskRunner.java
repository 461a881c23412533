/*
 * Starts a task with run() and waits at most 90 seconds for its result.
 */
package com.symeria.athena.tasks;

import java.util.concurrent.TimeUnit;

/**
 * Runs a task as its callers do (run(), on the pool) and waits for what exec() returned.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static <T> T await(BaseAsyncTask<T> task) throws Exception {
        task.run();
        return task.get(90, TimeUnit.SECONDS);
    }
}
