/*
 * Process-wide holder for the feedback feature's settings. A single instance is created lazily,
 * and init stores the host app's callback. Most getters forward to that callback and return null,
 * or do nothing, until init has run. The app version and the two file locations under the app's
 * external files directory are worked out here from the stored context instead. The log collector
 * and the feedback task both reach this same instance through getInstance and read from it.
 */
package com.welvelix.feedback.business;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.welvelix.common.util.AndroidUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedbackController {

    /**
     * volatile so that the double-checked lock in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile FeedbackController gInstance;

    private boolean mIsInit;
    private Context mAppContext;
    private FeedbackInitCallback mFeedbackInitCallback;

    private static final String FILE_LOG_ZIPPED = "logs_%s.zip";
    private static final String DIR_LOG_EXTRA_INFO = ".extra_info";

    /**
     * Only the context from the first call is kept; later calls return the existing instance and
     * ignore their argument. The outer null check skips locking once the instance is set, and the
     * inner one stops two threads that both saw null from building two instances.
     */
    public static FeedbackController getInstance(Context context) {
        if (gInstance == null) {
            synchronized (FeedbackController.class) {
                if (gInstance == null) {
                    gInstance = new FeedbackController(context);
                }
            }
        }

        return gInstance;
    }

    private FeedbackController(Context context) {
        mAppContext = context;
    }

    /**
     * Each call replaces the previous callback. A null callback throws before any state changes,
     * so mIsInit keeps its earlier value.
     */
    public void init(FeedbackInitCallback initParamsCallback) {
        if (initParamsCallback == null) {
            throw new IllegalArgumentException("InitParamsCallback shouldn't be null");
        }

        mFeedbackInitCallback = initParamsCallback;
        mIsInit = true;
    }

    public boolean isInitted() {
        return mIsInit;
    }

    public List<FeedbackTypeInfo> getAppFeedbackTypeInfo() {
        if (mFeedbackInitCallback == null) {
            return null;
        }

        return mFeedbackInitCallback.getFeedbackTypes();
    }

    public String getInternalAppName() {
        if (mFeedbackInitCallback == null) {
            return null;
        }

        return mFeedbackInitCallback.getInternalAppName();
    }

    public String getAppVersionName() {
        // Looks up the version of the app's own package; a null lookup result becomes a null name.
        AndroidUtils.VersionInfo versionOfApp = AndroidUtils.getVersionCode(mAppContext, mAppContext.getPackageName());
        return versionOfApp == null ? null : versionOfApp.versionName;
    }

    public String getContactAccount() {
        if (mFeedbackInitCallback == null) {
            return null;
        }

        return mFeedbackInitCallback.getContactAccount();
    }

    public ThLogCollector getAppLogCollector() {
        if (mFeedbackInitCallback == null) {
            return null;
        }

        return mFeedbackInitCallback.getAppLogCollector();
    }

    public File logDir() {
        if (mFeedbackInitCallback == null) {
            return null;
        }

        // Calls the callback's path getter twice, so a null path yields null instead of a File.
        return mFeedbackInitCallback.getLogFolderPath() == null ? null : new File(mFeedbackInitCallback.getLogFolderPath());
    }

    public File logExtraInfoDir() {
        // Fixed folder that printExtraInfo deletes and refills and clearTempFiles removes.
        return new File(mAppContext.getExternalFilesDir(null), DIR_LOG_EXTRA_INFO);
    }

    public File logZippedFile() {
        // Second-resolution timestamp in the US locale, so the digits stay ASCII. A call at
        // 14:05:09 gives a name whose last six digits are 140509, followed by .zip.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        return new File(mAppContext.getExternalFilesDir(null), String.format(Locale.US, FILE_LOG_ZIPPED, timestamp));
    }

    public FreshDeskParameters getFreshDeskParameters() {
        if (mFeedbackInitCallback == null) {
            return null;
        }

        return mFeedbackInitCallback.getFreshDeskParameters();
    }

    public void loadAttachmentImage(Context context, Uri imageUri, ImageView imageView) {
        if (mFeedbackInitCallback == null) {
            return;
        }

        mFeedbackInitCallback.loadAttachmentImage(context, imageUri, imageView);
    }

    /**
     * Host-app hooks supplied through init. Log folder, collector, feedback types, contact, image
     * loading and ticket parameters all come from here.
     */
    public interface FeedbackInitCallback {

        ThLogCollector getAppLogCollector();

        List<FeedbackTypeInfo> getFeedbackTypes();

        String getInternalAppName();

        String getContactAccount();

        void loadAttachmentImage(Context context, Uri imageUri, ImageView imageView);

        FreshDeskParameters getFreshDeskParameters();

        String getLogFolderPath();
    }

    /**
     * Holds the three values that the feedback task passes to the ticket API client.
     */
    public static class FreshDeskParameters {
        public String freshDeskDomain;
        public String freshDeskApiKey;
        public String freshDeskProductId;

        public FreshDeskParameters(String freshDeskDomain, String freshDeskApiKey, String freshDeskProductId) {
            this.freshDeskDomain = freshDeskDomain;
            this.freshDeskApiKey = freshDeskApiKey;
            this.freshDeskProductId = freshDeskProductId;
        }
    }
}
