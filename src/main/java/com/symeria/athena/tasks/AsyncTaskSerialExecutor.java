/*
 * Runs submitted tasks one at a time, in the order they were submitted, handing each to the shared
 * pool executor only after the previous one finishes.
 */
package com.symeria.athena.tasks;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class AsyncTaskSerialExecutor implements Executor {

    private static AsyncTaskSerialExecutor instance = null;

    public static AsyncTaskSerialExecutor getInstance() {
        if (instance == null) {
            instance = new AsyncTaskSerialExecutor();
        }
        return instance;
    }

    private AsyncTaskSerialExecutor() {

    }

    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;

    @Override
    public synchronized void execute(final Runnable command) {
        // The wrapper starts the next queued task in finally, so the chain continues even if a
        // task throws.
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Starts the chain only when nothing is running; otherwise the running task's wrapper
        // picks this one up.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            AsyncTaskPoolExecutor.getInstance().execute(active);
        }
    }
}
