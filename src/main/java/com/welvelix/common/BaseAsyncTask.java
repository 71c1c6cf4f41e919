/*
 * Extends AsyncTask with a tag and a weak reference to the hosting FragmentActivity, so a running
 * task does not keep that activity alive. Each executeAndReport method starts the task on its
 * executor and then reports it to the activity, if the activity still exists and implements
 * IAsyncTaskRetainable. changeActivity rebinds the task, and later dismissDialogFragment and
 * getActivity calls use the new activity.
 */
package com.welvelix.common;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melbenex.util.AsyncTaskHighPriority;
import com.welvelix.common.activity.ThinkActivity;

import java.lang.ref.WeakReference;

/**
 * AsyncTask基类，新扩展了：
 * 1、异步任务执行后，可以向外层Activity上报
 * 2、Activity可以改变(换页面了)changeActivity(act)
 * 3、可以安全地关闭对话框(先按tag找到DialogFragment，判断不为null且已添加，进行关闭。)
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected WeakReference<FragmentActivity> mActivityWeakReference;
    private String mTag;

    public void changeActivity(FragmentActivity act) {
        mActivityWeakReference = new WeakReference<FragmentActivity>(act);
    }

    private BaseAsyncTask() {

    }

    public BaseAsyncTask(String tag, FragmentActivity act) {
        this();
        mTag = tag;
        mActivityWeakReference = new WeakReference<FragmentActivity>(act);
    }

    public String getTag() {
        return mTag;
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final void executeAndReportParallel(Params... params) {
        // The task is started before it is reported, so it is already queued when the activity
        // receives it. If the activity has been collected, the report is simply skipped.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        final Activity activity = mActivityWeakReference.get();
        if (activity != null) {
            if (activity instanceof IAsyncTaskRetainable) {
                ((IAsyncTaskRetainable) activity).reportAsyncTask(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final void executeAndReportParallelLowPriority(Params... params) {
        // Same flow as the thread-pool variant, except that executor selection is delegated to
        // AsyncTaskLowPriority.executeParallel.
        AsyncTaskLowPriority.executeParallel(this, params);
        final Activity activity = mActivityWeakReference.get();
        if (activity != null) {
            if (activity instanceof IAsyncTaskRetainable) {
                ((IAsyncTaskRetainable) activity).reportAsyncTask(this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final void executeAndReportParallelHighPriority(Params... params) {
        AsyncTaskHighPriority.executeParallel(this, params);
        final Activity activity = mActivityWeakReference.get();
        if (activity != null) {
            if (activity instanceof IAsyncTaskRetainable) {
                ((IAsyncTaskRetainable) activity).reportAsyncTask(this);
            }
        }
    }

    public void dismissDialogFragment(final String tag) {
        final FragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            try {
                // The cast assumes the tag names a DialogFragment. A fragment of another type
                // under that tag would throw ClassCastException, which is not caught here.
                DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null && fragment.isAdded()) {
                    fragment.dismiss();
                }
            } catch (IllegalStateException e) {
                if (activity instanceof ThinkActivity) {
                    ((ThinkActivity) activity).addToBeDismissedDialogFragment(tag);
                }
            }
        }
    }

    public FragmentActivity getActivity() {
        // Returns null once the referenced activity has been garbage collected, so callers must
        // check the result before use.
        return mActivityWeakReference.get();
    }
}
