/*
 * Shows a small floating tip view in an overlay window of type gWindowType, and removes it when it
 * is tapped, when the home key closes system dialogs, when the screen turns off, or after a
 * three-minute timer. All state is static (the view, the Timer, its pending task and two broadcast
 * receivers), so show does nothing while a view is already held. show adds the view first, and
 * only if that succeeds starts the countdown and registers the receivers. hide undoes all of this
 * whatever triggered it, and can be called again when nothing is shown.
 */
package com.welvelix.common.permissionguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import com.welvelix.common.ThLog;

import java.util.Timer;
import java.util.TimerTask;

public class TipIndicator {
    /**
     * Delay in milliseconds passed to Timer.schedule: 180000 ms is 3 minutes.
     */
    private static final long DELAY_TIME_TO_HIDE = 180000;
    private static HomeButtonClickReceiver gHomeButtonClickReceiver;
    private static ScreenOffEventReceiver gScreenOffEventReceiver;
    private static Timer gTimer;
    private static TimerTask gTimerTask;
    private static View gTipIndicatorView;
    private static final ThLog gDebug = ThLog.createCommonLogger("TipIndicator");
    /**
     * Read once when the class loads and reused as the window type for every indicator shown
     * afterwards.
     */
    private static int gWindowType = PermissionController.getPermissionUtil().getWindowType();

    public interface TipIndicatorListener {
        void onTipIndicatorClicked(Context context, TipIndicatorParam tipIndicatorParam);
    }

    /**
     * Hides the indicator only when CLOSE_SYSTEM_DIALOGS carries the reason "homekey"; a missing
     * reason or any other reason leaves it visible.
     */
    private static class HomeButtonClickReceiver extends BroadcastReceiver {
        static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        static final String SYSTEM_DIALOG_REASON_KEY = "reason";

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equalsIgnoreCase(intent.getAction())) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    TipIndicator.hide(context);
                }
            }
        }
    }

    /**
     * Registered only for SCREEN_OFF, so any broadcast it receives hides the indicator without
     * further checks.
     */
    private static class ScreenOffEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TipIndicator.hide(context);
        }
    }

    /**
     * Each constructor sets one field, leaving the other at its default (0 or null); the object is
     * handed back unchanged to the listener on click.
     */
    public static class TipIndicatorParam {
        private String mMessage;
        private int mSayWhatIndex;

        public TipIndicatorParam(int sayWhatIndex) {
            this.mSayWhatIndex = sayWhatIndex;
        }

        public TipIndicatorParam(String message) {
            this.mMessage = message;
        }

        public int getSayWhatIndex() {
            return this.mSayWhatIndex;
        }

        public String getMessage() {
            return this.mMessage;
        }
    }

    private TipIndicator() {
    }

    /**
     * The application context is taken once and reused by the click handler, the timer task and
     * the receivers, so hide later runs against the same context the receivers were registered on.
     */
    public static void show(Context context, final TipIndicatorParam tipIndicatorParam, final TipIndicatorListener tipIndicatorListener) {
        final Context applicationContext = context.getApplicationContext();
        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return;
        }
        // A second call while a view is held is ignored, including its param and listener; the
        // click handler keeps those from the call that created the view.
        if (gTipIndicatorView == null) {
            View tipIndicatorView = View.inflate(applicationContext, R.layout.view_tip_indicator, null);
            gTipIndicatorView = tipIndicatorView;
            tipIndicatorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding first removes the overlay, timer and receivers before the listener
                    // runs, so the listener sees no indicator left.
                    TipIndicator.hide(applicationContext);
                    tipIndicatorListener.onTipIndicatorClicked(applicationContext, tipIndicatorParam);
                }
            });
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(-2, -2);
            layoutParams.flags = 1320;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = 8388629;
            layoutParams.type = gWindowType;
            try {
                windowManager.addView(gTipIndicatorView, layoutParams);
            } catch (Exception e) {
                gTipIndicatorView = null;
                gDebug.e("TipIndicator show tip dot failed", e);
                return;
            }
            startCountDown(applicationContext);
            registerReceivers(applicationContext);
        }
    }

    public static void hide(Context context) {
        // A null context returns at once and leaves every static field as it was.
        if (context == null) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        unregisterReceivers(applicationContext);
        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        View view = gTipIndicatorView;
        if (view != null && windowManager != null) {
            try {
                windowManager.removeView(view);
            } catch (IllegalArgumentException e) {
                gDebug.e(e);
            }
        }
        // Cleared even when removeView threw, so the next show inflates a fresh view instead of
        // being blocked.
        gTipIndicatorView = null;
        clearCountDown();
    }

    /**
     * Reuses the existing Timer and cancels any earlier task, so at most one pending hide is
     * scheduled from here.
     */
    private static void startCountDown(final Context context) {
        if (gTimer == null) {
            gTimer = new Timer();
        }
        try {
            TimerTask timerTask = gTimerTask;
            if (timerTask != null) {
                timerTask.cancel();
            }
            gTimerTask = new TimerTask() {
                @Override
                public void run() {
                    TipIndicator.hide(context);
                }
            };
            gTimer.schedule(gTimerTask, DELAY_TIME_TO_HIDE);
        } catch (Exception e) {
            hide(context);
            gDebug.e("TipIndicator startCountDown failed", e);
        }
    }

    private static void clearCountDown() {
        try {
            if (gTimerTask != null) {
                gTimerTask = null;
            }
            // Cancelling the Timer discards its scheduled tasks and ends its thread, so the next
            // startCountDown has to create a new one.
            if (gTimer != null) {
                gTimer.cancel();
                gTimer = null;
            }
        } catch (Exception e) {
            gDebug.e("TipIndicator clearCountDown failed", e);
        }
    }

    private static void registerReceivers(Context context) {
        gHomeButtonClickReceiver = new HomeButtonClickReceiver();
        context.registerReceiver(gHomeButtonClickReceiver, new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        gScreenOffEventReceiver = new ScreenOffEventReceiver();
        context.registerReceiver(gScreenOffEventReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * only logged; each field is nulled either way so repeated hide calls skip it.
     */
    private static void unregisterReceivers(Context context) {
        if (gHomeButtonClickReceiver != null) {
            try {
                context.unregisterReceiver(gHomeButtonClickReceiver);
            } catch (IllegalArgumentException e) {
                gDebug.e(e);
            }
            gHomeButtonClickReceiver = null;
        }
        if (gScreenOffEventReceiver != null) {
            try {
                context.unregisterReceiver(gScreenOffEventReceiver);
            } catch (IllegalArgumentException e2) {
                gDebug.e(e2);
            }
            gScreenOffEventReceiver = null;
        }
    }
}
