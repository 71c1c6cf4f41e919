/*
 * Sends one feedback report as a help-desk ticket off the main thread. The constructor reads
 * ticket parameters from the shared controller and fails at once if init has not supplied them.
 * The listener, images and reason tag are read in the background, so set them before the task
 * runs. In the background it builds a title, optionally collects and zips logs, appends device
 * info to the body, records tracking events, creates the ticket, and removes any temporary zip in
 * every case. The listener receives the task id at start and the success flag at the end.
 */
package com.welvelix.feedback.business.asynctask;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Patterns;

import com.welvelix.common.FreshdeskApi;
import com.welvelix.common.business.ManagedAsyncTask;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.feedback.business.FeedbackController;
import com.welvelix.feedback.business.ThLogCollector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedbackAsyncTask extends ManagedAsyncTask<Void, Void, Boolean> {

    private String mContent;
    private String mContactMethod;
    private boolean mUploadLogs;
    private String mFeedbackTypeId;
    private String mFeedbackReasonTag;
    private List<File> mAttachmentImageFiles;

    private ThLogCollector mLogCollector;
    private FreshdeskApi mFreshdeskApi;
    private FeedbackController mFeedbackController;
    private FeedbackAsyncTaskListener mFeedbackAsyncTaskListener;

    /**
     * Throws IllegalStateException when the controller has no ticket parameters, which happens
     * before init or when the callback returns null.
     */
    public FeedbackAsyncTask(Context context,
                             String content,
                             String contactMethod,
                             boolean uploadLogs,
                             String feedbackTypeId) {
        mContent = content;
        mContactMethod = contactMethod;
        mUploadLogs = uploadLogs;
        mFeedbackTypeId = feedbackTypeId;

        mFeedbackController = FeedbackController.getInstance(context);
        // This collector is replaced in runInBackground by the one from the init callback.
        mLogCollector = new ThLogCollector(context.getApplicationContext());

        FeedbackController.FreshDeskParameters freshDeskParameters = mFeedbackController.getFreshDeskParameters();
        if (freshDeskParameters == null) {
            throw new IllegalStateException("freshDeskParameters shouldn't be null");
        }

        mFreshdeskApi = new FreshdeskApi(freshDeskParameters.freshDeskDomain,
                freshDeskParameters.freshDeskApiKey,
                freshDeskParameters.freshDeskProductId);
    }

    public void setFeedbackAsyncTaskListener(FeedbackAsyncTaskListener listener) {
        mFeedbackAsyncTaskListener = listener;
    }

    public void setAttachmentImageFiles(List<File> attachmentFiles) {
        mAttachmentImageFiles = attachmentFiles;
    }

    public void setFeedbackReasonTag(String tag) {
        mFeedbackReasonTag = tag;
    }

    @Override
    protected void onPreRun() {
        if (mFeedbackAsyncTaskListener != null) {
            mFeedbackAsyncTaskListener.onFeedbackStart(getTaskId());
        }
    }

    @Override
    protected Boolean runInBackground(Void... params) {
        // Uses the app's own collector, which may be a subclass with extra printers. Without one
        // the task reports failure and sends nothing.
        mLogCollector = mFeedbackController.getAppLogCollector();
        if (mLogCollector == null) {
            return false;
        }

        // Declared outside the try so that finally cleans up only a zip that was actually
        // produced.
        File logZipFile = null;
        try {
            String title;
            String timestamp = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US).format(new Date());
            // App "Foo" at version 1.2 gives "[Foo][1.2][<yyyy/MM/dd-HH:mm:ss>]". A null name or
            // version appears as "null".
            String titlePrefix = String.format("[%s][%s][%s]",
                    mFeedbackController.getInternalAppName(),
                    mFeedbackController.getAppVersionName(),
                    timestamp
            );
            // The title ends with the type id, or [Default] when there is none, then optionally "
            // - [tag]", as in [Foo][1.2][...][bug] - [crash].
            if (!TextUtils.isEmpty(mFeedbackTypeId)) {
                title = titlePrefix + "[" + mFeedbackTypeId + "]";
            } else {
                title = titlePrefix + "[Default]";
            }

            if (!TextUtils.isEmpty(mFeedbackReasonTag)) {
                title += " - [" + mFeedbackReasonTag + "]";
            }

            if (mUploadLogs) {
                // Printing must come before packaging because the zip includes the extra-info
                // folder that printing fills.
                mLogCollector.printExtraInfo();
                logZipFile = mLogCollector.packageLogs();
            }

            String email = null;
            String phone = null;
            // Contact text counts as an email if it matches the address pattern, otherwise as a
            // phone if it matches the phone pattern, otherwise as neither. The raw text is passed
            // on in every case.
            if (Patterns.EMAIL_ADDRESS.matcher(mContactMethod).matches()) {
                email = mContactMethod;
            } else if (Patterns.PHONE.matcher(mContactMethod).matches()) {
                phone = mContactMethod;
            }

            List<File> attachedFiles = new ArrayList<>();
            // The log zip, if any, comes first, followed by the user's images in their given
            // order.
            if (logZipFile != null) {
                attachedFiles.add(logZipFile);
            }
            if (mAttachmentImageFiles != null) {
                attachedFiles.addAll(mAttachmentImageFiles);
            }

            // Device info is appended only when there is body text; a null body stays null.
            if (mContent != null) {
                mContent = mContent + "\n" + getFeedbackAppBasicInfo(mLogCollector);
            }

            EasyTracker.getInstance().sendEvent("send_feedback",
                    new EasyTracker.EventParamBuilder()
                    .add("feedback_type", !TextUtils.isEmpty(mFeedbackTypeId) ? mFeedbackTypeId : "null")
                    .add("feedback_images", mAttachmentImageFiles != null ? mAttachmentImageFiles.size() : 0)
                    .build());

            // The network call runs on this background thread; its boolean is tracked and also
            // returned to onPostRun.
            boolean result = mFreshdeskApi.createTicket(title, mContent, email, phone, mContactMethod, attachedFiles);

            EasyTracker.getInstance().sendEvent("send_feedback_result",
                    new EasyTracker.EventParamBuilder().add("value1", result).build());

            return result;
        } finally {
            // Runs even when ticket creation throws, so the zip and the extra-info folder are
            // removed; when logs were not requested, nothing is deleted.
            if (logZipFile != null) {
                mLogCollector.clearTempFiles(logZipFile);
            }
        }
    }

    /**
     * Wraps "key: value" lines between two separator lines, such as "Model: 13@X [Y]" and
     * "Language: en_US". Null values print as empty text.
     */
    private String getFeedbackAppBasicInfo(ThLogCollector logCollector) {
        StringBuilder sb = new StringBuilder();

        sb.append("\n======================= ").append("\n");
        List<Pair<String, String>> infos = logCollector.getFeedbackBasicAppInfo();
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                Pair<String, String> info = infos.get(i);
                String key = info.first;
                String value = info.second;

                if (value == null) {
                    value = "";
                }

                sb.append(key + ": " + value).append("\n");
            }
        }
        sb.append("======================= ").append("\n");
        return sb.toString();
    }

    @Override
    protected void onPostRun(Boolean result) {
        // Receives the background result; with no listener set, the result is dropped.
        if (mFeedbackAsyncTaskListener != null) {
            mFeedbackAsyncTaskListener.onFeedbackComplete(result);
        }
    }

    public interface FeedbackAsyncTaskListener {
        void onFeedbackStart(String taskId);

        void onFeedbackComplete(boolean success);
    }
}
