package com.welvelix.common.util;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A service that ServiceStarter binds to and then puts in the foreground, so it may be started
 * from the background on Android O and later. Subclasses give the notification to show.
 */
public abstract class ForegroundService extends Service {

    private final BinderForForeground mBinder = new BinderForForeground();

    /**
     * Hands the bound client the service instance itself.
     */
    public class BinderForForeground extends Binder {
        public ForegroundService getThisService() {
            return ForegroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must follow startForegroundService within a few seconds, or the system reports an ANR.
     */
    public void startForegroundToAvoidANR() {
        startForeground(getForegroundNotificationId(), createForegroundNotification());
    }

    protected abstract int getForegroundNotificationId();

    protected abstract Notification createForegroundNotification();
}
