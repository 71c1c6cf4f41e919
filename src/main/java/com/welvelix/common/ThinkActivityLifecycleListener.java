/*
 * Relays activity lifecycle events from the platform callbacks to one optional
 * ThActivityLifecycleCallback. On resume and pause it first reports to the shared
 * ActiveActivityManager instance, which is fetched once in the constructor. The callback can be
 * set at any time and is checked for null on each event, so events before it is set are not
 * forwarded. Save-instance-state events are not relayed, because the callback interface has no
 * method for them. The adapter gives empty bodies, so a subclass overrides only the events it
 * needs.
 */
package com.welvelix.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvelix.common.activity.ActiveActivityManager;

public class ThinkActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private ThActivityLifecycleCallback mThActivityLifecycleCallback;
    private ActiveActivityManager mActivityManager;

    public ThinkActivityLifecycleListener() {
        mActivityManager = ActiveActivityManager.getInstance();
    }

    public void setActivityLifecycleCallback(ThActivityLifecycleCallback callback) {
        mThActivityLifecycleCallback = callback;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        if (mThActivityLifecycleCallback != null) {
            mThActivityLifecycleCallback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (mThActivityLifecycleCallback != null) {
            mThActivityLifecycleCallback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The report comes before the callback, so the manager already reflects the resume when
        // the callback runs.
        mActivityManager.reportOnResume();
        if (mThActivityLifecycleCallback != null) {
            mThActivityLifecycleCallback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Unlike the resume report, this passes the paused activity itself to the manager.
        mActivityManager.reportOnPause(activity);
        if (mThActivityLifecycleCallback != null) {
            mThActivityLifecycleCallback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (mThActivityLifecycleCallback != null) {
            mThActivityLifecycleCallback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (mThActivityLifecycleCallback != null) {
            mThActivityLifecycleCallback.onActivityDestroyed(activity);
        }
    }

    public static class ThActivityLifecycleCallbackAdapter implements ThActivityLifecycleCallback {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    public interface ThActivityLifecycleCallback {
        void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState);
        void onActivityStarted(@NonNull Activity activity);
        void onActivityResumed(@NonNull Activity activity);
        void onActivityPaused(@NonNull Activity activity);
        void onActivityStopped(@NonNull Activity activity);
        void onActivityDestroyed(@NonNull Activity activity);
    }

}
