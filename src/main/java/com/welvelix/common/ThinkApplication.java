/*
 * Application base class that applies a locale while the base context is attached. In onCreate it
 * then sets the app context, reapplies the locale, separates WebView data for secondary processes,
 * sets the StrictMode VM policy, registers lifecycle listening and fixes the night mode to light.
 * Lifecycle events flow from the platform through ThinkActivityLifecycleListener into the inner
 * callback, which reports most of them to EasyTracker and then forwards them to the optional
 * callback a subclass returns. Subclasses customise this through getLocale and
 * getAppActivityLifecycleCallback.
 */
package com.welvelix.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.welvelix.common.ThinkActivityLifecycleListener.ThActivityLifecycleCallback;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.util.CustomLocaleUtils;

import java.util.Locale;

public class ThinkApplication extends Application {

    private ThActivityLifecycleCallback mAppActivityLifecycleCallback;

    /**
     * For each event the tracker is called first and the subclass callback second; destruction is
     * only forwarded, not tracked.
     */
    private final ThActivityLifecycleCallback mActivityLifecycleCallback = new ThActivityLifecycleCallback() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            EasyTracker.getInstance().activityCreate(activity);
            if (mAppActivityLifecycleCallback != null) {
                mAppActivityLifecycleCallback.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            EasyTracker.getInstance().activityStart(activity);
            if (mAppActivityLifecycleCallback != null) {
                mAppActivityLifecycleCallback.onActivityStarted(activity);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            EasyTracker.getInstance().activityResume(activity);
            if (mAppActivityLifecycleCallback != null) {
                mAppActivityLifecycleCallback.onActivityResumed(activity);
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            EasyTracker.getInstance().activityPause(activity);
            if (mAppActivityLifecycleCallback != null) {
                mAppActivityLifecycleCallback.onActivityPaused(activity);
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            EasyTracker.getInstance().activityStop(activity);
            if (mAppActivityLifecycleCallback != null) {
                mAppActivityLifecycleCallback.onActivityStopped(activity);
            }
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            if (mAppActivityLifecycleCallback != null) {
                mAppActivityLifecycleCallback.onActivityDestroyed(activity);
            }
        }
    };


    // Base context in which the given context is being attached as the base context of this context wrapper.
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate. A locale returned by the subclass is set before the context is
        // wrapped, so the wrapped context is built with it.
        Locale locale = getLocale(base);
        if (locale != null) {
            CustomLocaleUtils.setLocale(locale);
        }
        base = CustomLocaleUtils.attachBaseContext(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化App Context
        AppContext.set(this);

        // 初始化多语言设置
        CustomLocaleUtils.applyLocale(this);

        //Android 9 WebView 多进程数据共享问题
        fixWebViewMultiProcessIssue();

        // Replaces the VM policy with one built with no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Read once here, so the subclass callback must be ready when onCreate runs; later changes
        // to what the method returns are not picked up.
        mAppActivityLifecycleCallback = getAppActivityLifecycleCallback();
        ThinkActivityLifecycleListener callback = new ThinkActivityLifecycleListener();
        callback.setActivityLifecycleCallback(mActivityLifecycleCallback);
        registerActivityLifecycleCallbacks(callback);

        // 界面固定使用亮色
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * 子类可重写此方法以获取指定的语言环境
     */
    protected Locale getLocale(Context base) {
        return null;
    }

    protected ThActivityLifecycleCallback getAppActivityLifecycleCallback() {
        return null;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the locale after each configuration change, with the same call used in
        // onCreate.
        CustomLocaleUtils.applyLocale(this);
    }

    /**
     * From API 28, WebView data directories cannot be shared between processes of one app. Each
     * process whose name differs from the package name therefore gets its own process name as a
     * suffix. Any error is printed and ignored, so startup continues.
     */
    private void fixWebViewMultiProcessIssue() {
        try {
            //Android 9 WebView 多进程数据共享问题
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = getProcessName(this);
                if (!this.getPackageName().equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. Returns null
     * when the service is missing or no entry matches.
     */
    private String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }

}
