/*
 * Runs the APK download for a background-mode update as queued job work. startDownloadApk checks
 * the mode and enqueues an intent that carries the version info. onHandleWork turns that into a
 * Downloader task and then blocks on a latch. The shared callback reports the outcome to the
 * UpdateController singleton and releases the latch, so the job lasts until the download
 * completes, is cancelled or fails, or ten minutes pass.
 */
package com.welvelix.common.appupdate;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.core.app.ThinkJobIntentService;

import com.welvelix.common.ThLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadBackgroundService4Update extends ThinkJobIntentService {

    private static final int JOB_ID = 2018112210;
    private static final String KEY_VERSION_INFO = "version_info";

    /**
     * Created in onCreate with mDownloadCallback attached, and shared by every work item this
     * service instance handles.
     */
    private Downloader mDownloader;
    /**
     * Set for each work item in onHandleWork; the callbacks read it to tell UpdateController which
     * version finished.
     */
    private UpdateController.VersionInfo mVersionInfo;

    /**
     * Holds onHandleWork until a terminal callback counts it down; progress updates leave it
     * alone.
     */
    private CountDownLatch mCountDownLatch;

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2300180A330817033C0A16290E15025B3A143B060202"));

    private Downloader.DownloadCallbackAdapter mDownloadCallback = new Downloader.DownloadCallbackAdapter() {

        @Override
        public void onComplete(Downloader.DownloadTaskUrl taskUrl) {
            gDebug.i("Download for update complete");

            UpdateController.getInstance().onDownloadApkComplete(DownloadBackgroundService4Update.this, mVersionInfo);
            mCountDownLatch.countDown();
        }

        @Override
        public void onProgressUpdate(Downloader.DownloadTaskUrl taskUrl, long totalSize, long finishedSize, long speedInBytesPerSeconds) {
            gDebug.i("Download for update progress update, " + finishedSize + "/" + totalSize);
        }

        @Override
        public void onCancelled(Downloader.DownloadTaskUrl taskUrl) {
            gDebug.i("Download for update cancelled, url: " + taskUrl.url);

            UpdateController.getInstance().onDownloadApkCancelled(mVersionInfo);
            mCountDownLatch.countDown();
        }

        @Override
        public void onError(Downloader.DownloadTaskUrl taskUrl, int errorCode) {
            gDebug.e("Download for update failed, errorCode=" + errorCode);

            //刪除出錯的檔案
            File errorFile = new File(taskUrl.destLocalPath);
            if (errorFile.exists()) {
                if (!errorFile.delete()) {
                    gDebug.e("Fail to delete the error file.");
                }
            }

            UpdateController.getInstance().onDownloadApkFailed(mVersionInfo);
            mCountDownLatch.countDown();
        }
    };

    public static void startDownloadApk(Context context, UpdateController.VersionInfo versionInfo) {
        // Any other mode is rejected here, so onHandleWork only sees versions meant for background
        // download.
        if (versionInfo.updateMode != UpdateController.UpdateMode.DownloadBackground) {
            gDebug.e("UpdateMode must be DownloadBackground");
            return;
        }

        Intent intent = new Intent(context, DownloadBackgroundService4Update.class);
        intent.putExtra(KEY_VERSION_INFO, versionInfo);
        JobIntentService.enqueueWork(context, DownloadBackgroundService4Update.class, JOB_ID, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mCountDownLatch = new CountDownLatch(1);

        mDownloader = new Downloader();
        mDownloader.setCallback(mDownloadCallback);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        mVersionInfo = intent.getParcelableExtra(KEY_VERSION_INFO);

        if (mVersionInfo == null) {
            gDebug.d("Can not getParcelableExtra: version_info");
            return;
        }

        // The URL's hash serves as the task id, so repeated requests for the same URL get the same
        // id.
        Downloader.DownloadTaskUrl downloadTaskUrl = new Downloader.DownloadTaskUrl(mVersionInfo.downloadUrl.hashCode(),
                mVersionInfo.downloadUrl, mVersionInfo.apkFilePath, null, mVersionInfo.MD5);
        if (mDownloader.hasRunningTasks()) {
            mDownloader.cancelAll();
        }
        // A fresh latch is needed for each work item because a CountDownLatch cannot be reset, and
        // one already at zero would let await return at once.
        mCountDownLatch = new CountDownLatch(1);
        mDownloader.download(downloadTaskUrl);

        try {
            // The result of await is ignored: after ten minutes onHandleWork returns even if no
            // callback has fired, and the download is not cancelled here.
            mCountDownLatch.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            gDebug.e(e);
        }
    }
}
