package com.welvelix.common;

/**
 * An activity that keeps the BaseAsyncTasks reported to it, by tag, so they can be queried and
 * cancelled, and carried over a configuration change.
 */
public interface IAsyncTaskRetainable {

    void reportAsyncTask(BaseAsyncTask<?, ?, ?> asyncTask);

    boolean hasRunningAsyncTask();

    boolean hasRunningAsyncTask(String key);

    void cancelAllAsyncTask();

    void cancelAsyncTask(String key);
}
