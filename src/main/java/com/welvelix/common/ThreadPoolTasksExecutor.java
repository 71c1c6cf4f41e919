/*
 * Runs a stream of tasks from a TasksProvider on a fixed-size pool. execute starts at most
 * threadPoolSize tasks, and then each finished task pulls in at most one replacement, so no more
 * than the pool size are ever in flight. Each worker reports through onOneTaskDone, which tells
 * the provider under this object's monitor and then either shuts the pool down (all done or
 * cancelled) or schedules the next task. executeAndAwaitTermination blocks until that shutdown
 * lets the pool terminate.
 */
package com.welvelix.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
 * 可控制的线程池，用于批量执行任务
 */
public class ThreadPoolTasksExecutor {

    private static final ThLog gDebug = ThLog.fromClass(ThreadPoolTasksExecutor.class);

    /**
     * The thread count, which also caps how many tasks execute starts up front.
     */
    private int mThreadPoolSize;
    private ExecutorService mExecutorService;
    private TasksProvider mTasksProvider;

    /**
     * The provider owns the task queue and the completion state. popNextTask returns null when it
     * has nothing to hand out. popNextTask and onTaskDone are only called while holding this
     * executor's monitor; areAllTasksDone and isCancelled are called without it.
     */
    public interface TasksProvider {
        //当一个任务完成时调用
        void onTaskDone(BaseTask task);

        //获取下一个任务
        BaseTask popNextTask();

        //判断所有任务是否已经全部完成
        boolean areAllTasksDone();

        //判断操作是否取消
        boolean isCancelled();
    }

    public abstract static class BaseTask {

        public abstract void doTask();

    }

    public ThreadPoolTasksExecutor(int threadPoolSize, TasksProvider tasksProvider) {

        mThreadPoolSize = threadPoolSize;
        mTasksProvider = tasksProvider;
        // A shut-down ExecutorService rejects new tasks, so an instance supports a single run.
        mExecutorService = Executors.newFixedThreadPool(threadPoolSize);
    }


    /**
     * 开始执行任务.
     */
    public boolean execute() {

        // For example, with a pool size of 4 and 2 queued tasks: two workers start, the third pop
        // returns null, the loop breaks and the method returns true.
        BaseTask task;
        boolean hasStartThread = false;
        for (int i = 0; i < mThreadPoolSize; i++) {

            // This takes the same monitor as onOneTaskDone, because workers started in earlier
            // iterations may already be finishing and popping tasks concurrently.
            synchronized (this) {
                task = mTasksProvider.popNextTask();
            }

            if (task == null) {

                break;
            }

            mExecutorService.execute(new WorkerThread(task));
            hasStartThread = true;
        }

        // When nothing started, no worker will ever reach onOneTaskDone to shut the pool down, so
        // it is shut down here instead.
        if (!hasStartThread) {

            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        return hasStartThread;
    }

    /**
     * 开始执行并等待结束.
     */
    public boolean executeAndAwaitTermination() {

        // Returns true when nothing was started. Otherwise it returns awaitTermination's result:
        // false on a 10-hour timeout or on interrupt.
        boolean ret;
        if (execute()) {

            try {

                ret = mExecutorService.awaitTermination(10, TimeUnit.HOURS);
            } catch (InterruptedException e) {

                ret = false;
                gDebug.e(e);
            }
        } else {

            ret = true;
        }

        return ret;
    }

    /**
     * Runs on the pool thread of the task that just finished, from WorkerThread's finally block.
     */
    private void onOneTaskDone(BaseTask doneTask) {

        synchronized (this) {
            mTasksProvider.onTaskDone(doneTask);
        }

        if (mTasksProvider.areAllTasksDone()) {

            // Two workers finishing together can both pass the outer check; re-checking under the
            // lock leaves only the first one to actually shut down. shutdownNow also interrupts
            // threads still running and drops queued work.
            if (!mExecutorService.isShutdown()) {
                synchronized (this) {
                    if (!mExecutorService.isShutdown()) {
                        mExecutorService.shutdown();
                        mExecutorService.shutdownNow();
                    }
                }
            }

            gDebug.d("All tasks done!");
            return;

        } else if (mTasksProvider.isCancelled()) {

            if (!mExecutorService.isShutdown()) {
                synchronized (this) {
                    if (!mExecutorService.isShutdown()) {
                        mExecutorService.shutdown();
                        mExecutorService.shutdownNow();
                    }
                }
            }

            gDebug.d("Tasks cancelled!");
            return;
        }

        // Replaces the finished task with at most one new task, which keeps the in-flight count
        // within the pool size.
        BaseTask nextTask;
        synchronized (this) {
            nextTask = mTasksProvider.popNextTask();
        }
        if (nextTask != null) {

            mExecutorService.execute(new WorkerThread(nextTask));
        } else {

            // A null here does not end the run; the pool stays up until a later completion sees
            // all tasks done or cancellation.
            gDebug.d("No more tasks to do.");
        }
    }

    /**
     * A Runnable that runs one task and then, whether it returned or threw, hands control to
     * onOneTaskDone.
     */
    class WorkerThread implements Runnable {

        private BaseTask mTask;

        WorkerThread(BaseTask task) {

            mTask = task;
        }

        @Override
        public void run() {

            gDebug.d("Task start, " + Thread.currentThread().getName());
            try {
                mTask.doTask();
            } finally {
                // Reached whether doTask returns normally or throws, so this worker always
                // schedules its successor.
                onOneTaskDone(mTask);
            }
            // Logged only after onOneTaskDone returns, so the successor task may already be
            // running.
            gDebug.d("Task end, " + Thread.currentThread().getName());
        }
    }

}
