/*
 * Defines the two sides of the feedback screen. The presenter loads the feedback types, tracks the
 * chosen type, reason tag and image attachments, stores drafts and submits. The view shows the
 * types, the attachment list, network errors, and the start and result of a submission.
 */
package com.welvelix.feedback.ui.contract;

import android.content.Context;
import android.util.Pair;

import com.welvelix.common.ui.mvp.presenter.Presenter;
import com.welvelix.common.ui.mvp.view.ViewWithPresenter;
import com.welvelix.feedback.business.FeedbackTypeInfo;

import java.io.File;
import java.util.List;

public interface FeedbackContract {

    interface V extends ViewWithPresenter {

        Context getContext();

        void showFeedbackTypes(List<FeedbackTypeInfo> feedbackTypes, int selectedFeedbackTypeIndex);

        void showNetworkUnavailable();

        void showFeedbackStart(String taskId);

        void showFeedbackComplete(boolean result);

        void showAttachImages(List<File> files);
    }

    interface P extends Presenter {

        void fillFeedbackTypes(String openForFeedbackTypeId);

        void changeFeedbackType(FeedbackTypeInfo selectedFeedbackTypeInfo);

        void fillFeedbackReasonTag(String feedbackReasonTag);

        /**
         * The pair holds the draft content first and the contact method second.
         */
        Pair<String, String> getCachedContent();

        void cacheContent(String content, String contactMethod);

        void submit(String content, String contactMethod, boolean uploadLog);

        void addImageAttachmentFile(File file);

        void removeImageAttachmentFile(File imageFile);
    }
}
