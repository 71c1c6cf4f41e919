/*
 * Provides a helper that closes a dialog fragment found by its tag, plus abstract dialog fragments
 * for billing, price-loading and license situations. Each fragment builds its dialog with
 * ThinkDialogFragment.Builder in onCreateDialog and leaves the reaction to subclasses through
 * abstract callbacks. Four of them call onDialogClosed from onDismiss after super, so a subclass
 * learns of the dismissal whether it came from the button or from elsewhere. The already-purchased
 * and confirm-failed fragments read an error code, an email and a flag from their arguments
 * bundle, so callers must set those arguments before the dialog is created.
 */
package com.melbenex.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melbenex.R;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;

public class LicenseDialogs {

    /**
     * Looks up the fragment under tag in the activity's support fragment manager and returns
     * quietly if there is none. The cast assumes whatever is registered under that tag is a
     * DialogFragment; another fragment type there would throw ClassCastException.
     */
    public static void dismissDialogFragment(FragmentActivity activity, String tag) {
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialogFragment == null) {
            return;
        }
        // ThinkDialogFragment instances are closed through their own dismissSafely, given the
        // activity. Any other dialog fragment uses plain dismiss, and any exception it throws is
        // caught and printed, so the caller continues either way.
        if (dialogFragment instanceof ThinkDialogFragment) {
            ((ThinkDialogFragment) dialogFragment).dismissSafely(activity);
        } else {
            try {
                dialogFragment.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Informational dialog whose only button has no click listener; the sole subclass hook is
     * onDialogClosed, reached through onDismiss.
     */
    public abstract static class GPUnavailableBaseDialogFragment extends ThinkDialogFragment {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // super runs first so the base class completes its dismissal handling before the
            // subclass callback runs.
            super.onDismiss(dialog);
            onDialogClosed();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ThinkDialogFragment.Builder(getActivity())
                    .setTitle(R.string.dialog_title_unavailable_gp_service)
                    .setMessage(R.string.dialog_message_unavailable_gp_service)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }

        protected abstract void onDialogClosed();
    }

    /**
     * Variant with no close callback: its onDismiss only calls super, and the only subclass hook
     * is the contact-us button.
     */
    public abstract static class PlayIabLicenseHasPurchasedBaseDialogFragment extends ThinkDialogFragment {

        /**
         * Argument keys read in onCreateDialog; callers put their values into the fragment's
         * arguments bundle under these names.
         */
        protected static String KEY_IS_GOOGLE_AUTH = "is_google_auth";
        protected static String KEY_ERROR_CODE = "error_code";
        protected static String KEY_EMAIL = "email";

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getString(R.string.dialog_message_already_purchase_iab_license);
            String title = getString(R.string.confirm_payment_failed);

            // Without arguments, the base title and message are used unchanged and no error code
            // is shown.
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Missing entries fall back to Bundle defaults: 0 for the code, null for the email
                // and false for the flag.
                int errorCode = bundle.getInt(KEY_ERROR_CODE);
                String originalEmail = bundle.getString(KEY_EMAIL);
                boolean originalIsGoogleAuth = bundle.getBoolean(KEY_IS_GOOGLE_AUTH);

                // The code is appended whenever arguments exist, even when it is 0 or absent. For
                // example, code 1003 gives "<title>[1003]" and a missing code gives "<title>[0]",
                // unlike the confirm-failed dialog, which hides non-positive codes.
                title = title + "[" + errorCode + "]";

                // Each extra account line follows a blank line. The email line is added only when
                // the email is neither null nor empty.
                if (!TextUtils.isEmpty(originalEmail)) {
                    message = message + "\n\n" + getString(R.string.confirm_result_original_account_info_email, originalEmail);
                }

                // When the flag is true, the account line is filled with the localized "yes"
                // string; when false, no line is added at all.
                if (originalIsGoogleAuth) {
                    message = message + "\n\n" + getString(R.string.confirm_result_original_account_info_is_google_auth, getString(R.string.yes));
                }
            }

            ThinkDialogFragment.Builder builder = new ThinkDialogFragment.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.got_it, null);
            // Only the neutral button reaches subclass code; the positive button has no listener.
            builder.setNeutralButton(R.string.contact_us, (dialog, which) -> onContactUsButtonClicked());
            return builder.create();
        }

        protected abstract void onContactUsButtonClicked();
    }

    /**
     * Same shape as the unavailable-service dialog, differing only in its title and message
     * resources.
     */
    public abstract static class GPBillingUnavailableBaseDialogFragment extends ThinkDialogFragment {

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            onDialogClosed();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ThinkDialogFragment.Builder(getActivity())
                    .setTitle(R.string.dialog_title_gp_billing_unavailable)
                    .setMessage(R.string.dialog_message_gp_billing_unavailable)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }

        protected abstract void onDialogClosed();
    }

    /**
     * Same shape again with price-loading texts; onDialogClosed follows every dismissal after
     * super.
     */
    public abstract static class GPPriceLoadFailedBaseDialogFragment extends ThinkDialogFragment {

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            onDialogClosed();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ThinkDialogFragment.Builder(getActivity())
                    .setTitle(R.string.dialog_title_load_price_error)
                    .setMessage(R.string.msg_price_load_error)
                    .setPositiveButton(R.string.got_it, null)
                    .create();
        }

        protected abstract void onDialogClosed();
    }

    /**
     * Confirmation dialog that shows the launcher icon as an image title above its text;
     * subclasses react only through onDialogClosed.
     */
    public abstract static class ProLicenseUpgradedBaseDialogFragment extends ThinkDialogFragment {

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            onDialogClosed();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new Builder(getContext())
                    .setImageTitle(R.mipmap.ic_launcher)
                    .setTitle(R.string.license_upgraded)
                    .setMessage(R.string.dialog_message_license_upgraded)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }

        protected abstract void onDialogClosed();
    }

    /**
     * Error dialog whose title carries the code only when it is positive.
     */
    public abstract static class ConfirmOrderFailedBaseDialogFragment extends ThinkDialogFragment {
        protected static final String KEY_ERROR_CODE = "error_code";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starting at 0 means that no arguments and a missing key both give the untagged
            // title, because getInt also returns 0 for a missing key. For example, 0 gives
            // "<title>", while 42 gives "<title>[42]".
            int errorCode = 0;
            if (getArguments() != null) {
                errorCode = getArguments().getInt(KEY_ERROR_CODE);
            }

            // The retry button goes to onRetryButtonClicked and the contact-us button to
            // onContactUsButtonClicked. No onDismiss is overridden here, so closing the dialog any
            // other way calls neither.
            return new ThinkDialogFragment.Builder(getActivity())
                    .setTitle(getString(R.string.confirm_payment_failed) + (errorCode > 0 ? ("[" + errorCode + "]") : ""))
                    .setMessage(getString(R.string.confirm_payment_failed_contact_us))
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onRetryButtonClicked();
                        }
                    })
                    .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onContactUsButtonClicked();
                        }
                    })
                    .create();
        }

        protected abstract void onRetryButtonClicked();

        protected abstract void onContactUsButtonClicked();
    }

    /**
     * Login prompt whose two buttons map to the two abstract callbacks. This class overrides
     * neither onCancel nor onDismiss, so closing it without a button calls neither.
     */
    public abstract static class AskToLoginForConfirmProPurchaseBaseDialogFragment extends ThinkDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return new ThinkDialogFragment.Builder(getContext())
                    .setImageTitle(R.mipmap.ic_launcher)
                    .setTitle(R.string.dialog_title_login_to_complete_upgrade)
                    .setMessage(R.string.dialog_message_login_to_complete_upgrade)
                    .setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onAskToLoginDialogConfirmed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onCancelled();
                        }
                    })
                    .create();
        }

        protected abstract void onAskToLoginDialogConfirmed();

        protected abstract void onCancelled();
    }
}
