/*
 * Base activity that holds UI work back until the activity is resumed and carries running async
 * tasks across configuration changes. Items queued while paused (activity results, runnables,
 * dialog shows, a recreate) wait in fields and are replayed in onResume. Dialog tags to dismiss
 * survive through the saved-instance Bundle. Tasks reported through reportAsyncTask go into a
 * tag-keyed map, which onRetainCustomNonConfigurationInstance wraps together with the subclass's
 * own retained object. onRestoreInstanceState unwraps that map, drops tasks that are no longer
 * running and hands the rest this new instance.
 */
package com.welvelix.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.welvelix.common.BaseAsyncTask;
import com.welvelix.common.IAsyncTaskRetainable;
import com.welvelix.common.util.CustomLocaleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ThinkActivity extends AppCompatActivity implements IAsyncTaskRetainable {

    /**
     * Tag-to-task map; cancelAllAsyncTask sets it to null, so every reader checks for null and
     * reportAsyncTask re-creates it. Reporting a second task under a tag already present replaces
     * the first.
     */
    private HashMap<String, BaseAsyncTask<?, ?, ?>> mRunningAsyncTaskHashMap = new HashMap<>();

    private static final String KEY_TO_BE_DISMISSED_DIALOG_FRAGMENTS = "ToBeDismissedDialogFragment";
    // Save the DialogFragment which need be dismissed in onResume.
    private ArrayList<String> mToBeDismissedDialogFragments;

    /**
     * Set in onPause and cleared in onResume; it decides whether dialog shows and recreate run now
     * or are queued.
     */
    private boolean mIsPaused = false;
    private boolean mIsStopped = false;

    private boolean mIsDestroyed = false;

    // A recreate was requested while paused; it is done on the next onResume.
    private boolean mPendingRecreate = false;

    public ThinkActivity() {
        mToBeDismissedDialogFragments = new ArrayList<>();
    }

    /**
     * Wrapper returned as the retained non-configuration object, pairing the task map with
     * whatever the subclass retains.
     */
    private class TempObject {
        HashMap<String, BaseAsyncTask<?, ?, ?>> runningAsyncTaskHashMap;

        Object object;
    }

    /**
     * One queued item for onResume; plain runnables reuse it with codes of -1 and null data.
     */
    private class OnActivityResultParams {
        int requestCode = -1;
        int resultCode = -1;
        Intent data = null;
        DelayedOnActivityResultHandler delayedOnActivityResultHandler;
    }

    /**
     * An entry leaves this queue only when its posted runnable runs while the activity is resumed.
     */
    private List<OnActivityResultParams> mOnActivityResultParamsList = new ArrayList<>();

    /**
     * Override point for subclasses to retain their own object across a configuration change; read
     * it back with getLastCustomNonConfigurationInstance1.
     */
    public Object onRetainCustomNonConfigurationInstance1() {
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is replaced by the one CustomLocaleUtils returns before the activity
        // uses it.
        super.attachBaseContext(CustomLocaleUtils.attachBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsDestroyed = false;
        // Undone by unregisterActivity in onDestroy.
        ThinkActivityManager.getInstance().registerActivity(this);
        CustomLocaleUtils.applyLocale(this);
    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ThinkActivityManager.getInstance().unregisterActivity(this);
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStopped = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPaused = false;

        // Returning here skips the replay and dismissal steps below for this instance.
        if (mPendingRecreate) {
            recreate();
            return;
        }

        if (mOnActivityResultParamsList != null) {
            for (final OnActivityResultParams params : mOnActivityResultParamsList) {
                // Each item is posted rather than run inline, so it runs after onResume returns.
                // If the activity pauses again first, the runnable returns without removing the
                // item, so the item is posted again on the next resume. The removal happens after
                // this loop has finished, so it does not disturb the iteration.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsPaused) {
                            return;
                        }

                        if (params != null && params.delayedOnActivityResultHandler != null) {
                            params.delayedOnActivityResultHandler.onActivityResult(
                                    params.requestCode, params.resultCode, params.data);
                        }
                        mOnActivityResultParamsList.remove(params);
                    }
                });
            }
        }

        if (mToBeDismissedDialogFragments != null && mToBeDismissedDialogFragments.size() > 0) {
            for (String tag : mToBeDismissedDialogFragments) {
                try {
                    DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
                    if (dialogFragment != null) {
                        dialogFragment.dismiss();
                    }
                } catch (IllegalStateException e) {
                    // Ignored, the list is cleared afterwards.
                }
            }
            // Cleared even when a dismiss threw, so each tag is tried in one onResume only.
            mToBeDismissedDialogFragments.clear();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {

        // The TempObject built by onRetainCustomNonConfigurationInstance in the instance being
        // replaced, or null when nothing was retained.
        TempObject temp = (TempObject) getLastCustomNonConfigurationInstance();
        if (temp != null && temp.runningAsyncTaskHashMap != null) {
            mRunningAsyncTaskHashMap = temp.runningAsyncTaskHashMap;
            // Finished tasks are dropped first, so only tasks still RUNNING get
            // changeActivity(this).
            filterFinishedAsyncTask();
            for (String tag : mRunningAsyncTaskHashMap.keySet()) {
                mRunningAsyncTaskHashMap.get(tag).changeActivity(this);
            }
        }

        // Replaces the list built in the constructor; the result is null when the Bundle has no
        // entry under this key, which onResume checks for.
        mToBeDismissedDialogFragments = instanceState.getStringArrayList(KEY_TO_BE_DISMISSED_DIALOG_FRAGMENTS);

        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(KEY_TO_BE_DISMISSED_DIALOG_FRAGMENTS, mToBeDismissedDialogFragments);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        // The subclass object is fetched first, so nothing is retained only when both it and the
        // task map are null.
        Object object = onRetainCustomNonConfigurationInstance1();
        if (object == null && mRunningAsyncTaskHashMap == null) {
            return null;
        }

        filterFinishedAsyncTask();

        TempObject temp = new TempObject();
        temp.runningAsyncTaskHashMap = mRunningAsyncTaskHashMap;
        temp.object = object;
        return temp;
    }

    /**
     * Returns the raw TempObject wrapper, not the subclass's object, which
     * getLastCustomNonConfigurationInstance1 unwraps.
     */
    @Deprecated
    @Override
    public Object getLastCustomNonConfigurationInstance() {
        return super.getLastCustomNonConfigurationInstance();
    }

    public Object getLastCustomNonConfigurationInstance1() {
        TempObject temp = (TempObject) super.getLastCustomNonConfigurationInstance();
        if (temp != null) {
            return temp.object;
        }
        return null;
    }

    /**
     * Tags are collected first and removed afterwards, because removing from a HashMap while
     * iterating its keySet throws ConcurrentModificationException. Any status other than RUNNING,
     * PENDING included, counts as finished.
     */
    private void filterFinishedAsyncTask() {
        if (mRunningAsyncTaskHashMap == null) {
            return;
        }

        List<String> finishedTaskTags = new ArrayList<>();

        for (String tag : mRunningAsyncTaskHashMap.keySet()) {
            BaseAsyncTask<?, ?, ?> task = mRunningAsyncTaskHashMap.get(tag);
            if (task.getStatus() != AsyncTask.Status.RUNNING) {
                finishedTaskTags.add(tag);
            }
        }

        for (String tag : finishedTaskTags) {
            mRunningAsyncTaskHashMap.remove(tag);
        }
    }

    @Override
    public void reportAsyncTask(BaseAsyncTask<?, ?, ?> asyncTask) {
        // Pruning on each report keeps completed tasks from piling up in the map.
        filterFinishedAsyncTask();
        if (mRunningAsyncTaskHashMap == null) {
            mRunningAsyncTaskHashMap = new HashMap<>();
        }
        mRunningAsyncTaskHashMap.put(asyncTask.getTag(), asyncTask);
    }

    /**
     * 缓存onActivityResult相应的操作，在onResume的时候才执行相应的操作。
     */
    public void delayHandleOfOnActivityResult(final int requestCode,
                                              final int resultCode, Intent data, DelayedOnActivityResultHandler handler) {
        OnActivityResultParams params = new OnActivityResultParams();
        params.requestCode = requestCode;
        params.resultCode = resultCode;
        params.data = data;
        params.delayedOnActivityResultHandler = handler;
        mOnActivityResultParamsList.add(params);
    }

    public void delayExecuteUntilResume(final Runnable runnable) {
        OnActivityResultParams params = new OnActivityResultParams();
        params.requestCode = -1;
        params.resultCode = -1;
        params.data = null;
        // The handler ignores its arguments and runs the runnable, so runnables and activity
        // results share one queue and run in the order they were added.
        params.delayedOnActivityResultHandler = new DelayedOnActivityResultHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                runnable.run();
            }
        };
        mOnActivityResultParamsList.add(params);
    }

    public interface DelayedOnActivityResultHandler {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    public boolean hasRunningAsyncTask() {
        if (mRunningAsyncTaskHashMap == null) {
            return false;
        }
        for (String tag : mRunningAsyncTaskHashMap.keySet()) {
            BaseAsyncTask<?, ?, ?> task = mRunningAsyncTaskHashMap.get(tag);
            if (task.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasRunningAsyncTask(String key) {

        return mRunningAsyncTaskHashMap != null
                && mRunningAsyncTaskHashMap.get(key) != null
                && mRunningAsyncTaskHashMap.get(key).getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void cancelAllAsyncTask() {

        if (mRunningAsyncTaskHashMap == null) {
            return;
        }

        // Only RUNNING tasks get cancel(true); afterwards the map is dropped entirely rather than
        // cleared.
        for (String key : mRunningAsyncTaskHashMap.keySet()) {
            if (mRunningAsyncTaskHashMap.get(key).getStatus() == AsyncTask.Status.RUNNING) {
                mRunningAsyncTaskHashMap.get(key).cancel(true);
            }
        }

        mRunningAsyncTaskHashMap = null;
    }

    @Override
    public void cancelAsyncTask(String key) {

        // Unlike cancelAllAsyncTask, this cancels whatever the status and removes only this tag.
        if (mRunningAsyncTaskHashMap != null && mRunningAsyncTaskHashMap.get(key) != null) {
            mRunningAsyncTaskHashMap.get(key).cancel(true);
            mRunningAsyncTaskHashMap.remove(key);
        }
    }

    public void addToBeDismissedDialogFragment(String tag) {
        mToBeDismissedDialogFragments.add(tag);
    }

    public void showDialogFragmentSafely(final DialogFragment dialogFragment, final String tag) {
        // When paused, the show is queued through delayExecuteUntilResume and runs from the next
        // onResume.
        if (!mIsPaused) {
            dialogFragment.show(getSupportFragmentManager(), tag);

        } else {

            ThinkActivity.this.delayExecuteUntilResume(new Runnable() {
                @Override
                public void run() {
                    dialogFragment.show(getSupportFragmentManager(), tag);
                }
            });
        }
    }

    public void dismissDialogFragmentSafely(DialogFragment dialogFragment) {
        // dismissAllowingStateLoss lets the dismissal go through even after state has been saved;
        // a detached fragment is skipped.
        if (dialogFragment.isDetached()) {
            return;
        }

        dialogFragment.dismissAllowingStateLoss();
    }

    public void dismissDialogFragmentSafely(String tag) {

        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialogFragment == null) {
            return;
        }

        dismissDialogFragmentSafely(dialogFragment);
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public boolean isDestroyed() {
        // The platform isDestroyed exists from API 17; on older versions the flag set in onDestroy
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return super.isDestroyed();
        }
        return mIsDestroyed;
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    /**
     * 进行Activity的recreate操作。如果此时Activity
     * 处于pause状态，则会等到resume的时候进行recreate操作
     */
    void doRecreate() {
        // While paused, mPendingRecreate makes the next onResume call recreate.
        if (!isPaused()) {
            recreate();
        } else {
            mPendingRecreate = true;
        }
    }

    /**
     * Uses the base context's configuration, keeping only the given uiMode and orientation.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            int orientation = overrideConfiguration.orientation;
            // setTo copies every field of the base context's configuration. For example, an
            // override asking for night uiMode and landscape ends up as the base configuration
            // with only those two fields put back.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
            overrideConfiguration.orientation = orientation;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }
}
