/*
 * Drives the step of a login flow where the user enters a verification code sent to an email
 * address or phone number, as a view for VerificationCodePresenter. The account and the
 * email-or-phone flag come from the activity-scoped CompositeLoginModel and choose which presenter
 * send and login methods are called. A one-minute countdown locks the resend link, and the submit
 * button stays disabled until the code field holds at least six characters. The presenter drives
 * progress dialogs, toasts and the final result through the contract callbacks, which find each
 * dialog again by its fixed tag.
 */
package com.melbenex.feature.account.main.verification;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.melbenex.R;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.main.container.CompositeLoginActivity;
import com.melbenex.feature.account.main.container.CompositeLoginModel;
import com.melbenex.util.UiUtils;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.welvelix.common.ThLog;
import com.welvelix.common.runtimepermissionguide.business.RuntimePermissionHelper;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;
import com.welvelix.common.ui.mvp.factory.RequiresPresenter;
import com.welvelix.common.ui.mvp.view.PresentableFragment;
import com.welvelix.common.util.StringUtils;

import java.io.IOException;

/**
 * The presenter, created through the RequiresPresenter annotation, calls back into the contract
 * methods here, and getPresenter() is the only route this class uses to start sending or checking
 * a code.
 */
@RequiresPresenter(VerificationCodePresenter.class)
public class VerificationCodeFragment extends PresentableFragment<VerificationCodeContract.P> implements VerificationCodeContract.V {

    private static final ThLog gDebug = ThLog.fromClass(VerificationCodeFragment.class);

    private static final String PERMISSIONS[] = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created and registered in onCreateView, then unregistered in onDestroyView, so its
     * registration lasts as long as the view.
     */
    private RuntimePermissionHelper mRuntimePermissionHelper;

    private static final String DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS = "SendVerificationCodeDialog";
    private static final String DIALOG_TAG_VERIFY_PROGRESS_DIALOG_TAG = "VerifyProgressDialog";
    /**
     * 1000 * 60 = 60000 milliseconds, the length of each resend lockout counted down by
     * VerificationCountDownTimer.
     */
    private static final long INTERVAL_OF_VERIFICATION_CODE = 1000 * 60;

    private MaterialEditText mVerificationCodeEt;
    private TextView mResendTv;
    private Button mSubmitBtn;
    /**
     * At most one timer is live: startCountDownTimer cancels the previous one before replacing it,
     * and onDestroyView cancels it so no tick touches views that are gone.
     */
    private VerificationCountDownTimer mCountDownTimer;
    private static final String DIALOG_TAG_NO_VERIFICATION_CODE_DIALOG_FRAGMENT =
            "tag_no_verification_code_dialog_fragment";
    /**
     * Gate for the resend action: set to false when a countdown starts and back to true only in
     * onFinish, so clicks during the lockout do nothing.
     */
    private boolean mCanGetVerification = true;
    /**
     * Read once from the view model in onViewCreated; chooses between the email and phone
     * presenter calls for both sending and logging in.
     */
    private boolean mIsEmail;
    private String mAccount;

    /**
     * Passed as the first argument to both login presenter calls, and a true value makes
     * shouldPromptEnableCloudSync return false without asking the activity.
     */
    private boolean mIsEnableCloud = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroyView; moving either call breaks
        // that pairing.
        mRuntimePermissionHelper = new RuntimePermissionHelper(getContext(), R.string.app_name);
        mRuntimePermissionHelper.register();
        return inflater.inflate(R.layout.fragment_verification_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Using the activity as the owner returns the activity's instance of the model, so the
        // account set by earlier steps of the flow is visible here.
        CompositeLoginModel loginViewModel = new ViewModelProvider(getActivity(),
                new ViewModelProvider.AndroidViewModelFactory(getActivity().getApplication()))
                .get(CompositeLoginModel.class);
        mAccount = loginViewModel.getAccount().getValue();
        // The view model must already hold a value here, because a null Boolean would throw when
        // unboxed into the primitive field.
        mIsEmail = loginViewModel.isEmail().getValue();
        view.findViewById(R.id.img_back).setOnClickListener(mBackImgClickListener);
        TextView accountTv = view.findViewById(R.id.tv_account);
        accountTv.setText(StringUtils.nonNullString(mAccount));
        mVerificationCodeEt = view.findViewById(R.id.et_account_verify);
        mVerificationCodeEt.addTextChangedListener(mVerifyTextWatcher);

        mResendTv = view.findViewById(R.id.tv_resend);
        mResendTv.setOnClickListener(v -> {
            onResendVerificationCodeClicked();
        });
        mSubmitBtn = view.findViewById(R.id.btn_submit);
        // Starts disabled; only mVerifyTextWatcher turns it on once enough characters are typed.
        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setOnClickListener(mSubmitBtnClickListener);
        view.findViewById(R.id.tv_not_receive_verify_code).setOnClickListener(mNoVerificationCodeClickListener);

        // Starts the lockout as soon as the view appears without sending anything; a code is only
        // sent here through onResendVerificationCodeClicked.
        startCountDownTimer();
    }

    @Override
    public void startLinkGoogleDrive() {
        gDebug.e("startLinkGoogleDrive enter");
    }

    /**
     * The dialog is keyed by the presenter's task id and shown under a fixed tag, which the
     * success and failure callbacks use to dismiss it.
     */
    @Override
    public void showSendVerificationStartDialog(String taskUuid) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ProgressDialogFragment progressDialogFragment
                    = new ProgressDialogFragment.Builder(activity)
                    .setMessage(R.string.dialog_send_verify_code)
                    .create(taskUuid);
            progressDialogFragment.show(activity.getSupportFragmentManager(), DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS);
        } else {
            gDebug.e("showSendVerificationStartDialog: activity is null!");
        }
    }

    @Override
    public void showSendVerificationSuccessfulResult() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS);
        } else {
            gDebug.e("showSendVerificationSuccessfulResult: activity is null!");
        }
    }

    /**
     * For a server failure with code 42 the toast reads the failed-send string, then "(" plus the
     * error_code string formatted with "42", then ")"; a network error shows only the network
     * message.
     */
    @Override
    public void showSendVerificationFailedResult(boolean isNetworkError, int code) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS);
            String tip;
            if (isNetworkError) {
                tip = getString(R.string.msg_network_error);
            } else {
                tip = getString(R.string.toast_send_phone_number_failed) + "(" + getString(R.string.error_code, String.valueOf(code)) + ")";
            }
            Toast.makeText(getContext(), tip, Toast.LENGTH_LONG).show();
        } else {
            gDebug.e("showSendVerificationFailedResult: activity is null!");
        }
    }

    /**
     * Unlike the send dialog, this one is shown through showSafely under its own tag, which each
     * verify result callback dismisses.
     */
    @Override
    public void showLoginVerifyStartDialog(String taskUuid) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(getContext())
                    .setMessage(R.string.verifying);

            ProgressDialogFragment fragment = builder.create(taskUuid);
            fragment.showSafely(activity, DIALOG_TAG_VERIFY_PROGRESS_DIALOG_TAG);
        } else {
            gDebug.e("showLoginVerifyStartDialog: activity is null!");
        }
    }

    /**
     * The tracked event follows the global recovery setting, not mIsEmail, so it can differ from
     * the kind of account just verified.
     */
    @Override
    public void showLoginVerifySuccess() {
        FragmentActivity activity = getActivity();
        if (GlobalConfigController.INSTANCE.isUsingPhoneForRecovery()) {
            EasyTracker.getInstance().sendEvent("phone_code_login_success", null);
        } else {
            EasyTracker.getInstance().sendEvent("email_code_login_success", null);
        }
        if (activity instanceof CompositeLoginActivity) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_VERIFY_PROGRESS_DIALOG_TAG);
            ((CompositeLoginActivity) activity).finishWithSuccessResult();
        } else {
            gDebug.e("showLoginVerifySuccess: activity is null!");
        }
    }

    /**
     * Returns false when cloud is already enabled, otherwise defers to CompositeLoginActivity, and
     * returns true for any other host activity.
     */
    protected boolean shouldPromptEnableCloudSync() {
        if (mIsEnableCloud) {
            return false;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof CompositeLoginActivity) {
            return ((CompositeLoginActivity) activity).shouldPromptEnableCloudSync();
        }

        return true;
    }


    @Override
    public void showLoginVerifyFailed(Exception e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_VERIFY_PROGRESS_DIALOG_TAG);
            showLongVerifyErrorToast(e);
        } else {
            gDebug.e("showLoginVerifyFailed: activity is null!");
        }
    }

    /**
     * Dismisses the verify progress dialog and shows the recovery email prompt instead of
     * finishing the activity as showLoginVerifySuccess does.
     */
    @Override
    public void showLoginVerifySuccessWithRecoverEmailPrompt(String recoverEmail) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_VERIFY_PROGRESS_DIALOG_TAG);
            CompositeLoginActivity.RecoveryEmailPromptDialogFragment
                    .newInstance(recoverEmail)
                    .showSafely(activity, "VerifyEmailDialog");
        } else {
            gDebug.e("showLoginVerifySuccessWithRecoverEmailPrompt: activity is null!");
        }
    }

    /**
     * Every branch falls back to the invalid-code message except two: code 400108 picks the
     * bind_too_much resource, and an unlisted API code such as 500001 appends " (500001)". Null,
     * IOException and any other exception type get the plain invalid-code text.
     */
    private void showLongVerifyErrorToast(Exception e) {
        String text;
        if (e != null) {
            if (e instanceof IOException) {
                text = getString(R.string.msg_verify_failed_invalid_verification_code);
            } else if (e instanceof ThinkAccountApiException) {
                ThinkAccountApiException apiException = (ThinkAccountApiException) e;
                if (apiException.getErrorCode() == 400109) {
                    text = getString(R.string.msg_verify_failed_invalid_verification_code);
                } else if (apiException.getErrorCode() == 400108) {
                    text =  getString(R.string.msg_verify_account_email_failed_bind_too_much);
                } else if (apiException.getErrorCode() == 400110) {
                    text =  getString(R.string.msg_verify_failed_invalid_verification_code);
                } else {
                    text =  getString(R.string.msg_verify_failed_invalid_verification_code)
                            + " (" + apiException.getErrorCode() + ")";
                }
            } else {
                text = getString(R.string.msg_verify_failed_invalid_verification_code);
            }
        } else {
            text = getString(R.string.msg_verify_failed_invalid_verification_code);
        }

        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The timer starts before the send so the lockout applies even if sending then fails; while
     * the gate is closed, clicks from the link or the dialog are ignored.
     */
    private void onResendVerificationCodeClicked() {
        if (mCanGetVerification) {
            startCountDownTimer();
            sendVerificationCode();
        }
    }

    /**
     * Cancelling the old timer first keeps two countdowns from writing to mResendTv at once; the
     * gate closes only after the new timer is started.
     */
    private void startCountDownTimer() {
        changeVerifyText(true);
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mCountDownTimer = new VerificationCountDownTimer(INTERVAL_OF_VERIFICATION_CODE, 1000);
        mCountDownTimer.start();
        mCanGetVerification = false;
    }

    /**
     * The counting-down branch sets no text, because onTick writes the remaining seconds; only the
     * finished branch restores the plain resend label.
     */
    private void changeVerifyText(boolean isCountingDown) {
        if (isCountingDown) {
            mResendTv.setEnabled(false);
            mResendTv.setTextColor(ContextCompat.getColor(getContext(), R.color.navigation_edittext_color));
        } else {
            mResendTv.setEnabled(true);
            mResendTv.setText(getString(R.string.resend));
            mResendTv.setTextColor(ContextCompat.getColor(getContext(), R.color.navigation_primary_color));
        }
    }

    /**
     * An inner class rather than a static one, since its callbacks read and write the fragment's
     * fields and call changeVerifyText.
     */
    class VerificationCountDownTimer extends CountDownTimer {

        public VerificationCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mResendTv != null) {
                // Integer division truncates, so 59999 ms left displays as 59 seconds.
                mResendTv.setText(getString(R.string.resend_verification_code, "" + (millisUntilFinished / 1000)));
            } else {
                gDebug.e("CountDownTimer onTick error, mPhoneVerificationTv is null");
            }
        }

        @Override
        public void onFinish() {
            // The gate reopens before the view check, so resend becomes possible even when the
            // text view is missing.
            mCanGetVerification = true;
            if (mResendTv != null) {
                changeVerifyText(false);
            } else {
                gDebug.e("CountDownTimer onTick error, mPhoneVerificationTv is null");
            }
        }
    }


    /**
     * Uses the account read in onViewCreated; the presenter reports progress and outcome through
     * the showSendVerification callbacks.
     */
    private void sendVerificationCode() {
        if (mIsEmail) {
            getPresenter().sendVerificationEmail(mAccount);
        } else {
            getPresenter().sendVerificationPhoneNumber(mAccount);
        }
    }

    private final TextWatcher mVerifyTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The threshold is a minimum, not an exact length: five characters leave the button
            // disabled, while six or more enable it.
            mSubmitBtn.setEnabled(mVerificationCodeEt.getText().length() >= 6);
        }
    };

    private final View.OnClickListener mBackImgClickListener = view -> {
        FragmentActivity activity = getActivity();
        if (activity instanceof CompositeLoginActivity) {
            ((CompositeLoginActivity) activity).popUp();
        }
    };

    /**
     * Hides the soft keyboard from the code field's window, records the click event, then passes
     * mIsEnableCloud, the account and the entered text to the login call that matches mIsEmail.
     */
    private final View.OnClickListener mSubmitBtnClickListener = view -> {
        FragmentActivity activity = getActivity();
        if (TextUtils.isEmpty(mVerificationCodeEt.getText())) {
            Toast.makeText(getContext(), getContext().getString(R.string.please_input_verification_code), Toast.LENGTH_SHORT).show();
        }
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mVerificationCodeEt.getWindowToken(), 0);
            EasyTracker.getInstance().sendEvent("click_login_account", null);
            if (mIsEmail) {
                getPresenter().loginEmailAccount(
                        mIsEnableCloud, mAccount, mVerificationCodeEt.getText().toString());
            } else {
                getPresenter().loginPhoneNoAccount(mIsEnableCloud,mAccount, mVerificationCodeEt.getText().toString());
            }
        } else {
            gDebug.e("activity is null!");
        }
    };

    /**
     * The dialog's resend button is routed through onResendVerificationCodeClicked, so it obeys
     * the same countdown gate as the resend link.
     */
    private final View.OnClickListener mNoVerificationCodeClickListener = view -> {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            CompositeLoginActivity.NoVerificationCodeDialogFragment noVerificationCodeDialogFragment =
                    CompositeLoginActivity.NoVerificationCodeDialogFragment.newInstance();
            noVerificationCodeDialogFragment.setOnResendButtonClickListener(() ->
                onResendVerificationCodeClicked());
            noVerificationCodeDialogFragment.showSafely(activity, DIALOG_TAG_NO_VERIFICATION_CODE_DIALOG_FRAGMENT);
        }
    };

    /**
     * Cancelling the timer here stops onTick and onFinish from updating mResendTv after the view
     * is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mRuntimePermissionHelper != null) {
            mRuntimePermissionHelper.unregister();
        }
    }
}
