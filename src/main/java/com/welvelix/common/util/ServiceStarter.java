/*
 * Starts app services so that starts still go through under the background-start limits of Android
 * O and later. A singleton holds the application context, the ActivityManager and an optional
 * resident foreground service class set through setResidentService. Foreground starts bind to the
 * target so ForegroundServiceConnection can promote it once connected. Background starts go
 * straight through when the app has notification listener access or the resident service already
 * runs in the foreground; otherwise they first bring the resident service to the foreground and
 * start the target from its connection callback. Outcomes reach the caller through
 * StartServiceCallback.
 */
package com.welvelix.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;

import java.util.List;

public class ServiceStarter {

    private static final ThLog gDebug = ThLog.fromClass(ServiceStarter.class);
    private static ServiceStarter gInstance;

    public static final String INTENT_ACTION_START_RESIDENT_SERVICE = "action_start_resident_service";

    /**
     * The context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static ServiceStarter getInstance(Context appContext) {
        if (gInstance == null) {
            synchronized (ServiceStarter.class) {
                if (gInstance == null) {
                    gInstance = new ServiceStarter(appContext);
                }
            }
        }
        return gInstance;
    }

    private Context mAppContext;
    private Class mResidentService;
    private ActivityManager mActivityManager;

    private ServiceStarter(Context appContext) {
        // Only the application context is kept, so the singleton holds no reference to a passed-in
        // Activity or Service.
        mAppContext = appContext.getApplicationContext();
        mActivityManager = (ActivityManager) mAppContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void setResidentService(Class<? extends ForegroundService> residentService) {
        mResidentService = residentService;
    }

    public void startForegroundService(final Intent startServiceIntent, Class<? extends ForegroundService> foregroundService, final StartServiceCallback callback) {
        startService(startServiceIntent, true, foregroundService, callback);
    }

    public void startBackgroundService(Intent startServiceIntent, StartServiceCallback callback) {
        startService(startServiceIntent, false, null, callback);
    }

    private void startService(final Intent startServiceIntent, boolean isForeground, Class<? extends ForegroundService> foregroundService, final StartServiceCallback callback) {
        gDebug.d("==> startService, isForeground: " + isForeground);
        // Before Android O a plain startService is used for both kinds, and its result is reported
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean isStartServiceSucceeded = doStartService(mAppContext, startServiceIntent);
            if (callback != null) {
                callback.onStartServiceComplete(isStartServiceSucceeded);
            }
            return;
        }

        // The target itself is bound with BIND_AUTO_CREATE; success is reported only from
        // onServiceConnected, after the service has been promoted.
        if (isForeground) {
            try {
                ForegroundServiceConnection foregroundServiceConnection = new ForegroundServiceConnection(mAppContext, startServiceIntent, new ForegroundServiceConnection.Callback() {
                    @Override
                    public void onForegroundServiceStarted() {
                        if (callback != null) {
                            callback.onStartServiceComplete(true);
                        }
                    }
                });
                mAppContext.bindService(startServiceIntent, foregroundServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                gDebug.e(e);
                // If binding throws, the service is started as a foreground service directly and
                // success is reported at once, without waiting for a connection.
                ContextCompat.startForegroundService(mAppContext, startServiceIntent);
                if (callback != null) {
                    callback.onStartServiceComplete(true);
                }
            }
            return;
        }

        // 如果有Notification监听权限，能直接启动后台Service
        if (hasNotificationAccess()) {
            gDebug.d("Has notification access permission already");
            // With notification listener access the target is started directly and the
            // startService result is reported.
            boolean isStartServiceSucceeded = doStartService(mAppContext, startServiceIntent);
            if (callback != null) {
                callback.onStartServiceComplete(isStartServiceSucceeded);
            }
            return;
        }

        // 如果常驻前台服务已经运行
        if (isResidentServiceCurrentlyRunning()) {
            gDebug.d("Resident service is currently running");
            // A resident service already running in the foreground lets the target start directly.
            boolean isStartServiceSucceeded = doStartService(mAppContext, startServiceIntent);
            if (callback != null) {
                callback.onStartServiceComplete(isStartServiceSucceeded);
            }
            return;
        }

        // 前台服务未运行，而且还没有Notification监听权限，先启动前台服务，再启动后台Service
        if (mResidentService != null) {
            gDebug.d("Start resident service first");
            // The resident service is bound with INTENT_ACTION_START_RESIDENT_SERVICE as its
            // action, and the target is started only from the connection callback, after the
            // resident service has been promoted.
            final Intent residentServiceIntent = new Intent(mAppContext, mResidentService)
                    .setAction(INTENT_ACTION_START_RESIDENT_SERVICE);
            try {
                ForegroundServiceConnection foregroundServiceConnection = new ForegroundServiceConnection(mAppContext, residentServiceIntent, new ForegroundServiceConnection.Callback() {
                    @Override
                    public void onForegroundServiceStarted() {
                        boolean isStartServiceSucceeded = doStartService(mAppContext, startServiceIntent);
                        if (callback != null) {
                            callback.onStartServiceComplete(isStartServiceSucceeded);
                        }
                    }
                });
                mAppContext.bindService(residentServiceIntent, foregroundServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                gDebug.e(e);
                // On a binding failure the resident service is started in the foreground directly
                // and the target right after, without waiting for a connection.
                ContextCompat.startForegroundService(mAppContext, residentServiceIntent);
                boolean isStartServiceSucceeded = doStartService(mAppContext, startServiceIntent);
                if (callback != null) {
                    callback.onStartServiceComplete(isStartServiceSucceeded);
                }
            }
            return;
        }

        // 最终还是失败了
        if (callback != null) {
            // Reached only with no listener access, no running resident service and no resident
            // service class set.
            callback.onStartServiceComplete(false);
        }

    }

    private static boolean doStartService(Context appContext, Intent startServiceIntent) {
        // On Android O and later startService throws IllegalStateException when a background start
        // is refused; that case is logged, sent to ThinkCrashlytics and turned into false, while
        // other exceptions propagate.
        boolean isStartServiceSucceeded = false;
        try {
            appContext.startService(startServiceIntent);
            isStartServiceSucceeded = true;
        } catch (IllegalStateException e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
        }
        return isStartServiceSucceeded;
    }

    private boolean isResidentServiceCurrentlyRunning() {
        if (mResidentService == null) {
            return false;
        }

        // Integer.MAX_VALUE asks for every running service; a match needs the same fully qualified
        // class name and the foreground flag, so a resident service running in the background does
        // not count.
        List<ActivityManager.RunningServiceInfo> runningServices = mActivityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
            gDebug.d("Running service: " + serviceInfo.service.getClassName());
            if (serviceInfo.foreground && mResidentService.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNotificationAccess() {
        // True only when the app's own package is among the enabled notification listener
        // packages.
        for (String packageName : NotificationManagerCompat.getEnabledListenerPackages(mAppContext)) {
            if (packageName.equals(mAppContext.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns one bind request into a foreground start and unbinds itself once connected.
     */
    private static class ForegroundServiceConnection implements ServiceConnection {

        public interface Callback {
            void onForegroundServiceStarted();
        }

        private Context mAppContext;
        private Intent mServiceIntent;
        private ForegroundServiceConnection.Callback mCallback;

        public ForegroundServiceConnection(Context appContext, Intent serviceIntent, Callback callback) {
            mAppContext = appContext;
            mServiceIntent = serviceIntent;
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            gDebug.d("==> onServiceConnected, ComponentName: " + componentName);
            // The cast requires the bound service's onBind to return
            // ForegroundService.BinderForForeground; any other binder throws ClassCastException.
            ForegroundService.BinderForForeground binderForForeground = (ForegroundService.BinderForForeground) iBinder;
            ForegroundService nativeService = binderForForeground.getThisService();
            // Starting the service here puts it in the started state, which keeps it running after
            // the unbind below; the service object from the binder is then told to go foreground
            // right away.
            ContextCompat.startForegroundService(mAppContext, mServiceIntent);
            // 找到native service以便启动前台服务
            nativeService.startForegroundToAvoidANR();

            // 前台服务已启动，解绑
            mAppContext.unbindService(this);
            // The caller's callback runs after unbinding, on the main thread where
            // ServiceConnection callbacks arrive.
            mCallback.onForegroundServiceStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Disconnect, binding-death and null-binding events are only logged, so in those cases
            // the callback is never called.
            gDebug.d("==> onServiceDisconnected, ComponentName: " + componentName);
        }

        @Override
        public void onBindingDied(ComponentName componentName) {
            gDebug.d("==> onBindingDied, ComponentName: " + componentName);
        }

        @Override
        public void onNullBinding(ComponentName componentName) {
            gDebug.d("==> onNullBinding, ComponentName: " + componentName);
        }

    }

    public interface StartServiceCallback {
        void onStartServiceComplete(boolean isSucceeded);
    }
}
