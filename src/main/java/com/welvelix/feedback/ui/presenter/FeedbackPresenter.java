/*
 * Drives the feedback screen by turning view actions into stored state and a background
 * submission, then reporting results back to the view. The type and reason tag set by the view are
 * read only when submit builds a FeedbackAsyncTask, which also receives the attachment list built
 * by the add and remove methods. Drafts pass through FeedbackDraftConfigHost into a config store
 * named feedback_draft. Methods that need the view check getView first and do nothing, or return
 * null, once it is gone, and onDropView cancels the running task.
 */
package com.welvelix.feedback.ui.presenter;

import android.content.Context;
import android.util.Pair;

import com.melbenex.util.AsyncTaskHighPriority;
import com.welvelix.common.ConfigProxy;
import com.welvelix.common.ThLog;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.ui.mvp.presenter.BasePresenter;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.feedback.business.FeedbackController;
import com.welvelix.feedback.business.FeedbackTypeInfo;
import com.welvelix.feedback.business.asynctask.FeedbackAsyncTask;
import com.welvelix.feedback.ui.contract.FeedbackContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedbackPresenter extends BasePresenter<FeedbackContract.V> implements FeedbackContract.P {

    private static final ThLog gDebug = ThLog.createCommonLogger("FeedbackPresenter");

    /**
     * Attachment files in the order added, with duplicates kept. The list is recreated on each
     * onTakeView, so a view must be taken before files are added.
     */
    private List<File> mImageFiles;
    /**
     * The most recent submission task, and the only one that onDropView detaches and cancels.
     */
    private FeedbackAsyncTask mFeedbackAsyncTask;
    private FeedbackTypeInfo mSelectedFeedbackTypeInfo;
    private String mFeedbackReasonTag;

    @Override
    protected void onTakeView(FeedbackContract.V v) {
        super.onTakeView(v);

        mImageFiles = new ArrayList<>();
    }

    @Override
    protected void onDropView() {
        // The listener is cleared before cancelling so the task has nothing left to call back
        // into.
        if (mFeedbackAsyncTask != null) {
            mFeedbackAsyncTask.setFeedbackAsyncTaskListener(null);
            mFeedbackAsyncTask.cancel(true);

            mFeedbackAsyncTask = null;
        }
    }

    @Override
    public void fillFeedbackTypes(String openForFeedbackTypeId) {
        FeedbackContract.V view = getView();
        if (view == null) {
            return;
        }

        FeedbackController controller = FeedbackController.getInstance(view.getContext());
        List<FeedbackTypeInfo> feedbackTypeInfos = controller.getAppFeedbackTypeInfo();
        // With no types, the view is not told anything.
        if (feedbackTypeInfos == null || feedbackTypeInfos.size() <= 0) {
            return;
        }

        // -1 means no type is preselected. It stays -1 when openForFeedbackTypeId is null or
        // matches no id, and mSelectedFeedbackTypeInfo then keeps its earlier value.
        int selectedFeedbackTypeIndex = -1;
        for (int i = 0; i < feedbackTypeInfos.size(); i++) {
            FeedbackTypeInfo feedbackTypeInfo = feedbackTypeInfos.get(i);
            // The match ignores case and the first match wins, so an id of "ABC" selects a type
            // whose id is "abc".
            if (feedbackTypeInfo.feedbackTypeId.equalsIgnoreCase(openForFeedbackTypeId)) {
                mSelectedFeedbackTypeInfo = feedbackTypeInfo;
                selectedFeedbackTypeIndex = i;
                break;
            }
        }

        view.showFeedbackTypes(feedbackTypeInfos, selectedFeedbackTypeIndex);
    }

    @Override
    public void changeFeedbackType(FeedbackTypeInfo selectedFeedbackTypeInfo) {
        mSelectedFeedbackTypeInfo = selectedFeedbackTypeInfo;
    }

    @Override
    public void fillFeedbackReasonTag(String feedbackReasonTag) {
        mFeedbackReasonTag = feedbackReasonTag;
    }

    @Override
    public Pair<String, String> getCachedContent() {
        FeedbackContract.V view = getView();
        if (view == null) {
            return null;
        }

        Context context = view.getContext();
        // Either part is null when nothing has been stored for it, because null is the default
        // passed to the store.
        return new Pair<>(FeedbackDraftConfigHost.getContent(context), FeedbackDraftConfigHost.getContactMethod(context));
    }

    @Override
    public void cacheContent(String content, String contactMethod) {
        FeedbackContract.V view = getView();
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        FeedbackDraftConfigHost.setContent(context, content);
        FeedbackDraftConfigHost.setContactMethod(context, contactMethod);
    }

    @Override
    public void submit(String content, String contactMethod, boolean uploadLog) {
        FeedbackContract.V view = getView();
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        // Without a network, no task is created and the view shows its network message instead.
        if (!AndroidUtils.isNetworkAvailable(context)) {
            view.showNetworkUnavailable();
            return;
        }

        // When no type is selected, a null type id is sent.
        String typeId = null;
        if (mSelectedFeedbackTypeInfo != null) {
            typeId = mSelectedFeedbackTypeInfo.feedbackTypeId;
        }
        mFeedbackAsyncTask = new FeedbackAsyncTask(context, content, contactMethod, uploadLog, typeId);
        mFeedbackAsyncTask.setFeedbackReasonTag(mFeedbackReasonTag);
        mFeedbackAsyncTask.setAttachmentImageFiles(mImageFiles);
        mFeedbackAsyncTask.setFeedbackAsyncTaskListener(mFeedbackAsyncTaskListener);

        AsyncTaskHighPriority.executeParallel(mFeedbackAsyncTask);
    }

    @Override
    public void addImageAttachmentFile(File imageFile) {
        // Null or missing files are not added, but the view is still refreshed with the current
        // list.
        if (imageFile != null && imageFile.exists()) {
            mImageFiles.add(imageFile);
        }

        FeedbackContract.V view = getView();
        if (view == null) {
            return;
        }
        view.showAttachImages(mImageFiles);
    }

    @Override
    public void removeImageAttachmentFile(File imageFile) {
        if (imageFile != null) {
            // List.remove drops only the first equal entry, so a file added twice is still listed
            // once after one removal.
            mImageFiles.remove(imageFile);
        }

        FeedbackContract.V view = getView();
        if (view == null) {
            return;
        }
        view.showAttachImages(mImageFiles);
    }

    /**
     * Forwards task callbacks to the view while one is attached. With no view, a result is neither
     * logged nor tracked.
     */
    private final FeedbackAsyncTask.FeedbackAsyncTaskListener mFeedbackAsyncTaskListener = new FeedbackAsyncTask.FeedbackAsyncTaskListener() {
        @Override
        public void onFeedbackStart(String taskId) {
            FeedbackContract.V view = getView();
            if (view == null) {
                return;
            }

            view.showFeedbackStart(taskId);
        }

        @Override
        public void onFeedbackComplete(boolean result) {
            FeedbackContract.V view = getView();
            if (view == null) {
                return;
            }

            view.showFeedbackComplete(result);

            if (result) {
                gDebug.d("Success to feedback.");
            } else {
                gDebug.e("Fail to feedback!");
            }

            // Sends one tracked "feedback" event per completed submission, with result set to
            // success or failure.
            EasyTracker.getInstance().sendEvent("feedback", new EasyTracker.EventParamBuilder()
                    .add("result", result ? "success" : "failure")
                    .build());
        }
    };

    /**
     * Reads and writes the draft content and contact method under two keys of the feedback_draft
     * config store.
     */
    static class FeedbackDraftConfigHost {

        private static final ConfigProxy gConfigProxy = new ConfigProxy("feedback_draft");

        private static final String KEY_CONTENT = "content";
        private static final String KEY_CONTACT_METHOD = "contact_method";

        static String getContent(Context context) {
            return gConfigProxy.getValue(context, KEY_CONTENT, null);
        }

        static void setContent(Context context, String content) {
            gConfigProxy.setValue(context, KEY_CONTENT, content);
        }

        static String getContactMethod(Context context) {
            return gConfigProxy.getValue(context, KEY_CONTACT_METHOD, null);
        }

        static void setContactMethod(Context context, String contactMethod) {
            gConfigProxy.setValue(context, KEY_CONTACT_METHOD, contactMethod);
        }
    }

}
