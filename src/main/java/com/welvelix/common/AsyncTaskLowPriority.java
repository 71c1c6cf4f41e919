package com.welvelix.common;

import android.os.AsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs AsyncTasks on a pool of their own with a single core thread, so low-priority work queues up
 * behind itself instead of taking threads from AsyncTask's shared pool or from
 * AsyncTaskHighPriority's.
 */
public class AsyncTaskLowPriority {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT + 1;

    /**
     * Idle threads above the core count end after 1 second.
     */
    private static final long KEEP_ALIVE = 1L;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ThinkAsyncTaskLowPriority #" + mCount.getAndIncrement());
        }
    };

    /**
     * Threads beyond the core one start only once this 128-slot queue is full; if the queue and
     * all threads are busy, executeOnExecutor throws RejectedExecutionException.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), sThreadFactory);

    /**
     * Must be called on the main thread, once per task.
     */
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return task;
    }
}
