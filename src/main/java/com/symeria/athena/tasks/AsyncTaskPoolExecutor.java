/*
 * Runs background work on one shared thread pool sized from the CPU count. Its threads run at
 * background priority and get numbered names, and the single instance is created on the first
 * getInstance call.
 */
package com.symeria.athena.tasks;

import android.os.Process;
import android.support.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskPoolExecutor extends ThreadPoolExecutor {

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors there are 5 core threads and up to 9 in total; threads beyond the core
     * count end after 1 second idle.
     */
    private static final int corePoolSize = cpuCount + 1;
    private static final int maximumPoolSize = cpuCount * 2 + 1;

    private static AsyncTaskPoolExecutor instance = null;

    /**
     * Tasks wait here while the core threads are busy. Extra threads start only once the 128 slots
     * are full, and a submission beyond that and the maximum is rejected.
     */
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(128);

    public static AsyncTaskPoolExecutor getInstance() {
        if (instance == null) {
            instance = new AsyncTaskPoolExecutor();
        }
        return instance;
    }

    private AsyncTaskPoolExecutor() {
        super(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, poolWorkQueue, new NamedThreadFactory());
    }

    static class BackgroundThread extends Thread {
        public BackgroundThread(Runnable r, String name) {
            super(r, name);
        }

        @Override
        public void run() {
            // Set inside run because setThreadPriority applies to the calling thread, which is the
            // new thread only at this point.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }

    static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new BackgroundThread(r, "AsyncTask Thread #" + threadNumber.getAndIncrement());
        }
    }

}
