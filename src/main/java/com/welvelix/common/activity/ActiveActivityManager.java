/*
 * Tracks whether the app is in the foreground from activity resume and pause reports, debouncing
 * pauses so that switching between activities does not count as leaving. reportOnResume marks the
 * app foreground immediately and cancels any pending pause check. reportOnPause schedules a check
 * one second later that clears the foreground flag only if no resume arrived in the meantime. The
 * listener hears only actual transitions.
 */
package com.welvelix.common.activity;

import android.app.Activity;
import android.os.Handler;

import com.welvelix.common.util.AndroidUtils;

/**
 * 记录活动activity，因为onResume/onPause并不完全等同于Activity是否可见
 */
public class ActiveActivityManager {

    private static ActiveActivityManager gInstance;

    /**
     * Only the delayed pause check sets this back to false.
     */
    private boolean mForeground = false; //程序是否正在前台
    private boolean mPaused = true; //当前是否存在activity在onPause之后尚未执行onResume

    private Handler mHandler;
    private Runnable mReportOnPauseRunnable;
    private AppActiveStateChangeListener mListener;

    public interface AppActiveStateChangeListener {

        void onActiveApplication();

        void onDeActiveApplication(Class<? extends Activity> activityClass, boolean isByScreenOff);
    }

    private ActiveActivityManager() {

        // new Handler() binds to the calling thread's Looper, so the first getInstance call must
        // come from a Looper thread; delayed checks then run on that thread.
        mHandler = new Handler();
    }

    public static ActiveActivityManager getInstance() {

        if (gInstance == null) {

            synchronized (ActiveActivityManager.class) {

                if (gInstance == null) {

                    gInstance = new ActiveActivityManager();
                }
            }
        }

        return gInstance;
    }

    public boolean isActivityForeground() {

        return mForeground;
    }

    public void setStateChangeListener(AppActiveStateChangeListener listener) {

        mListener = listener;
    }

    //外部接口：活动activity每次resume时都需要调用
    public void reportOnResume() {

        mPaused = false;

        boolean oldForeground = mForeground;
        mForeground = true;
        if (mReportOnPauseRunnable != null) {

            // Cancels the pending pause check. For example, if A pauses at 0 ms and B resumes at
            // 300 ms, no deactivation is reported.
            mHandler.removeCallbacks(mReportOnPauseRunnable);
        }
        // Notifies only on a background-to-foreground change, not on every resume.
        if (!oldForeground && mListener != null) {

            mListener.onActiveApplication();
        }

    }

    //外部接口：活动activity每次pause时都需要调用
    public void reportOnPause(final Activity activity) {

        mPaused = true;

        // Only the latest pause keeps a pending check, so the reported class is that of the last
        // paused activity.
        if (mReportOnPauseRunnable != null) {

            mHandler.removeCallbacks(mReportOnPauseRunnable);
        }

        // Screen state is sampled at pause time, not when the delayed check runs.
        final boolean isByScreenOff = !AndroidUtils.isScreenOn(activity);
        final Class<? extends Activity> clazz = activity.getClass();
        mReportOnPauseRunnable = new Runnable() {
            @Override
            public void run() {

                // mPaused is false if a resume arrived after this pause; mForeground is false if a
                // deactivation was already reported.
                if (mForeground && mPaused) {

                    mForeground = false;

                    if (mListener != null) {

                        mListener.onDeActiveApplication(clazz, isByScreenOff);
                    }
                }
            }
        };

        /*因为activity经常跳转的缘故，当activity结束pause时，可以延时一段时间执行mReportOnPauseRunnable，
        * 如果这段时间里又有其他activity onResume，那么可以阻止程序进入background*/
        mHandler.postDelayed(mReportOnPauseRunnable, 1000);
    }

}
