/*
 * Concrete dialog fragments, each created through a static newInstance factory. Two of them cast
 * their hosting activity to MainActivity on a button press and call a method on it, so they must
 * be shown from that activity. The license-upgraded fragment reuses the abstract base from
 * LicenseDialogs with an empty close callback and turns off cancelation. The invalid-key dialog
 * uses an inflated layout instead of a text message, and its contact button opens the feedback
 * page.
 */
package com.melbenex.ui.dialogfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.melbenex.R;
import com.melbenex.feature.main.MainActivity;
import com.melbenex.ui.dialog.LicenseDialogs;
import com.melbenex.util.FeedbackHelper;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

public class DialogFragments {
    private static final ThLog gDebug = ThLog.createCommonLogger("DialogFragments");

    /**
     * The login button's handler casts getActivity() to MainActivity. In any other host activity,
     * a click throws ClassCastException, and if the fragment is detached the null activity throws
     * NullPointerException.
     */
    public static class AskUserToLoginForProKeyDialogFragment extends ThinkDialogFragment {

        public static AskUserToLoginForProKeyDialogFragment newInstance() {
            return new AskUserToLoginForProKeyDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new Builder(getContext())
                    .setImageTitle(R.drawable.img_vector_up_to_pro)
                    .setTitle(R.string.dialog_title_login_to_upgrade)
                    .setMessage(R.string.dialog_message_login_to_upgrade)
                    .setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.onLoginForProKeyButtonClicked();
                        }
                    })
                    .create();
        }
    }

    public static class LicenseUpgradedDialogFragment extends LicenseDialogs.ProLicenseUpgradedBaseDialogFragment {

        public static LicenseUpgradedDialogFragment newInstance() {
            LicenseUpgradedDialogFragment fragment = new LicenseUpgradedDialogFragment();
            // Turning cancelation off means back presses and outside touches do not close the
            // dialog; it closes through its OK button or a programmatic dismiss, and either one
            // reaches the empty onDialogClosed.
            fragment.setCancelable(false);
            return fragment;
        }

        @Override
        protected void onDialogClosed() {
        }
    }

    public static class ProKeyInvalidDialogFragment extends ThinkDialogFragment {

        public static ProKeyInvalidDialogFragment newInstance() {
            return new ProKeyInvalidDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The layout is inflated with no parent, so it gets no layout params from a container.
            // It is passed to setView in place of a message.
            View view = View.inflate(getContext(), R.layout.dialog_invalid_pro_key, null);
            return new Builder(getContext())
                    .setTitle(R.string.dialog_title_invalid_pro_key)
                    .setView(view)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Passes two fixed strings to the feedback helper together with the
                            // hosting activity; the OK button has no listener.
                            FeedbackHelper.openFeedbackPage(getActivity(), "Other", "License_Problem");
                        }
                    })
                    .create();
        }
    }

    public static class ProKeyCheckFailedDialogFragment extends ThinkDialogFragment {

        public static ProKeyCheckFailedDialogFragment newInstance() {
            return new ProKeyCheckFailedDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new Builder(getContext())
                    .setTitle(R.string.dialog_title_pro_key_check_failed)
                    .setMessage(R.string.dialog_message_pro_key_check_failed)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same MainActivity cast as the login dialog, so this dialog is
                            // likewise tied to that host; cancel carries no listener.
                            MainActivity activity = (MainActivity) getActivity();
                            activity.onRetryCheckProKeyAfterLoginClicked();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }
}
