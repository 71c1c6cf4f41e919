/*
 * Runs the APK download for a foreground-mode update as a started foreground service with a
 * progress notification. startDownloadApk checks the mode and starts the service. onCreate posts
 * the foreground notification and builds the Downloader, and onStartCommand then reads the version
 * info and starts the task. Callbacks feed progress into the shared notification builder and
 * report the outcome to the UpdateController singleton, stopping the service on completion or
 * error; onDestroy removes the notification.
 */
package com.welvelix.common.appupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welvelix.common.ThLog;

import java.io.File;

public class DownloadForegroundService4Update extends Service {

    private static final String KEY_VERSION_INFO = "version_info";
    private static final String NOTIFICATION_CHANNEL_ID = "update";
    private static final int NOTIFICATION_ID = 2016030701;

    private Downloader mDownloader;
    private UpdateController.VersionInfo mVersionInfo;
    /**
     * Built once in startForegroundNotification and reused by onProgressUpdate, which changes only
     * the progress bar and reposts under the same id.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2300180A330817033C0A16290E15025B3A143B060202"));

    private Downloader.DownloadCallbackAdapter mDownloadCallback = new Downloader.DownloadCallbackAdapter() {

        @Override
        public void onComplete(Downloader.DownloadTaskUrl taskUrl) {
            gDebug.i("Download for update complete");

            UpdateController.getInstance().onDownloadApkComplete(DownloadForegroundService4Update.this, mVersionInfo);
            // Stopping the service leads to onDestroy, which removes the foreground notification.
            stopSelf();
        }

        @Override
        public void onProgressUpdate(Downloader.DownloadTaskUrl taskUrl, long totalSize, long finishedSize, long speedInBytesPerSeconds) {
            gDebug.i("Download for update progress update, " + finishedSize + "/" + totalSize);

            if (mNotificationBuilder != null) {
                // Computed in double and then truncated, so 999 of 1000 bytes gives 99.9 and then
                // 99; the bar maximum is fixed at 100 to match.
                int percent = (int) ((double) 100 * finishedSize / totalSize);
                mNotificationBuilder.setProgress(100, percent, false);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // Posting under NOTIFICATION_ID replaces the foreground notification instead
                    // of adding a second one.
                    manager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
                }
            }
        }

        @Override
        public void onCancelled(Downloader.DownloadTaskUrl taskUrl) {
            gDebug.i("Download for update cancelled, url: " + taskUrl.url);

            UpdateController.getInstance().onDownloadApkCancelled(mVersionInfo);
        }

        @Override
        public void onError(Downloader.DownloadTaskUrl taskUrl, int errorCode) {
            gDebug.e("Download for update failed, errorCode=" + errorCode);

            //刪除出錯的檔案
            File errorFile = new File(taskUrl.destLocalPath);
            // The partly written file at destLocalPath is removed so a broken APK is not left at
            // the path the version info names.
            if (errorFile.exists()) {
                if (!errorFile.delete()) {
                    gDebug.e("Fail to delete the error file.");
                }
            }

            UpdateController.getInstance().onDownloadApkFailed(mVersionInfo);
            stopSelf();
        }
    };

    public static void startDownloadApk(Context context, UpdateController.VersionInfo versionInfo) {
        if (versionInfo.updateMode != UpdateController.UpdateMode.DownloadForeground) {
            gDebug.e("UpdateMode must be DownloadForeground");
            return;
        }

        Intent intent = new Intent(context, DownloadForegroundService4Update.class);
        intent.putExtra(KEY_VERSION_INFO, versionInfo);
        // On Android 8.0 and later a service started this way must call startForeground soon after
        // it starts, which onCreate does before any download begins.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, so the foreground requirement of startForegroundService is met before
        // the Downloader or any intent handling runs.
        startForegroundNotification();

        mDownloader = new Downloader();
        mDownloader.setCallback(mDownloadCallback);
    }

    @Override
    public void onDestroy() {
        stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A service restarted by the system can get a null intent; with nothing to download the
        // call returns at once.
        if (intent == null) {
            gDebug.d("intent is null");
            return START_NOT_STICKY;
        }

        mVersionInfo = intent.getParcelableExtra(KEY_VERSION_INFO);

        if (mVersionInfo == null) {
            gDebug.d("Can not getParcelableExtra: version_info");
            return START_NOT_STICKY;
        }

        Downloader.DownloadTaskUrl downloadTaskUrl = new Downloader.DownloadTaskUrl(mVersionInfo.downloadUrl.hashCode(),
                mVersionInfo.downloadUrl, mVersionInfo.apkFilePath, null, mVersionInfo.MD5);
        // Cancels anything still running, so a second start request replaces the earlier download
        // instead of running beside it.
        if (mDownloader.hasRunningTasks()) {
            mDownloader.cancelAll();
        }
        mDownloader.download(downloadTaskUrl);

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so an
        // interrupted download is not resumed automatically.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    private void startForegroundNotification() {

        // On Android 8.0 and later a notification whose channel does not exist is not shown, so
        // the channel is created before the builder uses NOTIFICATION_CHANNEL_ID.
        createUpdateNotificationChannel();

        UpdateController.UpdateInitParamCallback initParamCallback = UpdateController.getInstance().getInitParamCallback();
        if (initParamCallback == null) {
            // Thrown from onCreate, so the service fails to start if UpdateController has not been
            // given its init-parameter callback.
            throw new IllegalStateException("UpdateController is not inited");
        }
        // Sound and vibration are cleared so the frequent progress reposts stay silent; on 8.0 and
        // later the channel settings below govern this.
        mNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(initParamCallback.getNotificationIconResId())
                .setColor(initParamCallback.getNotificationIconBgColor())
                .setContentTitle(initParamCallback.getAppName())
                .setContentText(getString(R.string.notification_message_downloading_new_version))
                .setSound(null)
                .setVibrate(null);
        Notification notification = mNotificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification when the service leaves the foreground state.
        stopForeground(true);
    }

    private void createUpdateNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Creating a channel whose id already exists adds no duplicate, so running this on
                // each onCreate is harmless.
                NotificationChannel updateChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        getString(R.string.update), NotificationManager.IMPORTANCE_DEFAULT);
                updateChannel.setSound(null, null);
                updateChannel.enableVibration(false);

                notificationManager.createNotificationChannel(updateChannel);
            }
        }
    }
}
