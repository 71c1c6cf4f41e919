/*
 * Tracks the most recently started or resumed Activity and turns process-level foreground and
 * background changes into EventBus events. The singleton subscribes to ProcessLifecycleOwner as
 * soon as it is created. init then stores the Application and registers activity callbacks that
 * keep mCurrentActivity current. Until init has run, onStart and onStop only log and post nothing.
 * getContext prefers the tracked Activity and falls back to the Application.
 */
package com.welvelix.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.welvelix.common.util.AndroidUtils;

import org.greenrobot.eventbus.EventBus;

public class AppStateController implements LifecycleObserver {
    private static final ThLog gDebug = ThLog.createCommonLogger("AppStateController");

    private Application mApplication;
    /**
     * Held as a strong reference, so the last tracked Activity stays reachable until its own
     * destroy callback clears it.
     */
    private Activity mCurrentActivity;

    private static AppStateController gInstance;

    private AppStateController() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);  // 监听应用程序的前后台切换
    }

    /**
     * Creates the single instance lazily under the class lock. Because creation also subscribes it
     * to process lifecycle events, the first call decides when those events start arriving.
     */
    public static AppStateController getInstance() {
        if (gInstance == null) {
            synchronized (AppStateController.class) {
                if (gInstance == null) {
                    gInstance = new AppStateController();
                }
            }
        }
        return gInstance;
    }

    public void init(Application application) {
        mApplication = application;

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                gDebug.d("onActivityStarted: " + activity.getClass());
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                gDebug.d("onActivityResumed: " + activity.getClass());
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                gDebug.d("onActivityDestroyed: " + activity.getClass());
                // Compare before clearing: if activity A starts B and A is destroyed afterwards,
                // A's destroy must not wipe the reference to B.
                if (activity == mCurrentActivity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    public boolean isForeground() {
        return AndroidUtils.isForeground();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        gDebug.d("App goes to foreground, current Activity: " + mCurrentActivity);
        // The observer is registered when the instance is created, not in init, so ON_START can
        // arrive before init. This guard keeps an event from being posted with no Application set.
        if (mApplication == null) {
            gDebug.d("Not inited. Do nothing.");
            return;
        }

        // The Activity carried by the event may be null if no activity has started yet or the
        // tracked one was destroyed.
        EventBus.getDefault().post(new AppGoToForegroundEvent(mCurrentActivity));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        gDebug.d("App goes to background, current Activity: " + mCurrentActivity);
        if (mApplication == null) {
            gDebug.d("Not inited. Do nothing.");
            return;
        }

        EventBus.getDefault().post(new AppGoToBackgroundEvent());
    }

    public Context getContext() {
        // For example, once the only Activity is destroyed this returns the Application. Before
        // init, with no activity, it returns null.
        return mCurrentActivity == null ? mApplication : mCurrentActivity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public Class<?> getCurrentActivityClass() {
        return mCurrentActivity == null ? null : mCurrentActivity.getClass();
    }

    public static class AppGoToForegroundEvent {
        private final Activity mActivity;

        public AppGoToForegroundEvent(Activity activity) {
            mActivity = activity;
        }

        public Activity getActivity() {
            return mActivity;
        }
    }

    public static class AppGoToBackgroundEvent {
    }
}
