/*
 * Wraps AsyncTask so each run registers itself with TaskManager under a random UUID when it starts
 * and unregisters when it ends. Subclasses implement runInBackground and the optional
 * onPreRun/onPostRun hooks, because the AsyncTask callbacks are final. Progress can be throttled
 * to one publish per 200 ms.
 */
package com.welvelix.common.business;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import java.util.UUID;

/**
 * AsyncTask that is managed by TaskManager
 * Optimized by avoiding too frequent inner communicate
 */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ManagedTask {
    private static final long MIN_INTERVAL_PUBLISH_PROGRESS_MS = 200;

    private long mLastPublishProgressTime;

    private Handler mHandler;
    private String mTaskId = UUID.randomUUID().toString();

    protected ManagedAsyncTask() {
    }

    @Override
    protected final void onPreExecute() {
        TaskManager.getInstance().reportTaskStarted(mTaskId, this);

        // Created in onPreExecute, which runs on the thread that called execute, so the handler
        // posts back to that thread's looper.
        mHandler = new Handler();

        onPreRun();
    }

    protected void onPreRun() {

    }

    public String getTaskId() {
        return mTaskId;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = runInBackground(params);

        // A cancelled AsyncTask skips onPostExecute, so it is posted manually to make sure
        // reportTaskStopped and onPostRun still run.
        if (isCancelled()) {
            final Result finalResult = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(finalResult);
                }
            });
        }

        return result;
    }

    protected abstract Result runInBackground(Params... params);

    @Override
    protected final void onPostExecute(Result result) {
        TaskManager.getInstance().reportTaskStopped(mTaskId);

        onPostRun(result);
    }

    protected void onPostRun(Result result) {

    }

    @Override
    public boolean isTaskPerforming() {
        return getStatus() == Status.RUNNING;
    }

    protected final void publishProgressAvoidingTooFrequency(Progress... values) {
        // Calls at 0, 150 and 250 ms publish at 0 and 250 and drop 150; dropped values are
        // discarded, not queued.
        if (SystemClock.elapsedRealtime() - mLastPublishProgressTime < MIN_INTERVAL_PUBLISH_PROGRESS_MS) {
            return;
        }

        mLastPublishProgressTime = SystemClock.elapsedRealtime();
        publishProgress(values);
    }
}
