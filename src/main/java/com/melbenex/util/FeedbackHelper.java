/*
 * Sends the user to one of two feedback flows, chosen by a remote config flag: the in-app
 * FeedbackActivity, or a dialog for picking an email feedback type. The string constants name
 * issue types that callers can pass as feedbackTypeId.
 */
package com.melbenex.util;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.melbenex.data.remote.sp.RemoteConfigController;
import com.melbenex.feature.main.business.EmailFeedbackHelper;
import com.welvelix.common.ThLog;
import com.welvelix.feedback.ui.activity.FeedbackActivity;

public class FeedbackHelper {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("210A0A003D06150C270A082F0204"));
    public static final String FEEDBACK_ISSUE_TYPE_FILE_LOST = "FileLost";
    public static final String FEEDBACK_ISSUE_TYPE_APP_CRASH = "AppCrash";
    public static final String FEEDBACK_ISSUE_TYPE_SUGGESTION = "Suggestion";
    public static final String FEEDBACK_ISSUE_TYPE_COLLECT_LOG = "CollectLog";
    public static final String FEEDBACK_ISSUE_TYPE_OTHER = "Other";

    /**
     * With the flag off, the dialog is shown through showSafely under a fixed fragment tag.
     */
    public static void openFeedbackPage(FragmentActivity fragmentActivity) {
        if (RemoteConfigController.INSTANCE.isFreshdeskFeedbackEnabled()) {
            fragmentActivity.startActivity(new Intent(fragmentActivity, FeedbackActivity.class));
        } else {
            final String tag = "ChooseFeedbackTypeDialogFragment";
            EmailFeedbackHelper.ChooseFeedbackTypeDialogFragment.newInstance().showSafely(fragmentActivity, tag);
        }
    }

    /**
     * The type id and reason tag are logged, and they are passed on only to FeedbackActivity; the
     * email dialog path ignores them.
     */
    public static void openFeedbackPage(FragmentActivity fragmentActivity, String feedbackTypeId, String feedbackReasonTag) {
        gDebug.d("openFeedback, feedbackTypeId: " + feedbackTypeId + " , feedbackReasonTag:" + feedbackReasonTag);

        if (RemoteConfigController.INSTANCE.isFreshdeskFeedbackEnabled()) {
            FeedbackActivity.startFeedbackActivity(fragmentActivity, feedbackTypeId, feedbackReasonTag);
        } else {
            final String tag = "ChooseFeedbackTypeDialogFragment";
            EmailFeedbackHelper.ChooseFeedbackTypeDialogFragment.newInstance().showSafely(fragmentActivity, tag);
        }
    }
}
