/*
 * Hosts the whole login flow in one container view, where each step is a fragment pushed by add
 * onto a tagged back stack and removed by popUp or Back, with the last entry closing the activity
 * instead. The launch extras set the start purpose and navigation mode. Navigation mode decides
 * whether a successful login opens the main screen or returns RESULT_OK to the caller. Results
 * from cloud-drive linking are passed on to the presenters of the login fragments still present.
 * Nested dialog fragments ask for a QQ number, let the user skip login with a phone or email,
 * offer a code resend and announce a recovery email.
 */
package com.melbenex.feature.account.main.container;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.melbenex.R;
import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.data.local.sp.UserConfigController;
import com.melbenex.feature.account.main.login.OtherWayLoginFragment;
import com.melbenex.feature.account.main.verification.VerificationCodeFragment;
import com.melbenex.feature.main.MainActivity;
import com.melbenex.util.UiUtils;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.welvelix.common.ThLog;
import com.welvelix.common.track.EasyTracker;
import com.welvelix.common.ui.activity.ThemedBaseActivity;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.ui.mvp.factory.RequiresPresenter;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RequiresPresenter(CompositeLoginPresenter.class)
public class CompositeLoginActivity extends ThemedBaseActivity<CompositeLoginContract.P>
        implements CompositeLoginContract.V, CompositeLoginContract.FragmentShowController {

    private static final ThLog gDebug = ThLog.fromClass(CompositeLoginActivity.class);

    /**
     * Argument key read by OtherWayLoginFragment; onCreate sets it to true when a SIM region is
     * found.
     */
    public static final String KEY_ARGS_ONE_CLICK_LOGIN_ENABLED = "one_click_login_enabled"; // 一键登录 if one click login need show
    /**
     * Holds one of the INTENT_VALUE_START_PURPOSE_* values; a missing extra falls back to NORMAL
     * (0).
     */
    private static final String INTENT_KEY_START_PURPOSE = "start_purpose"; // 在 Activity 被哪个目的启动的
    private static final int INTENT_VALUE_START_PURPOSE_NORMAL = 0;
    private static final int INTENT_VALUE_START_PURPOSE_ENABLE_CLOUD_SYNC = 1;
    private static final int INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO = 2;
    private static final String INTENT_KEY_IS_NAVIGATION = "is_navigation";

    /**
     * Request codes matched in onActivityResult; the first notifies the login fragments'
     * presenters, the second finishes the login as a success.
     */
    public static final int REQUEST_CODE_ENABLE_CLOUD_DRIVE = 10;
    public static final int REQUEST_CODE_ENABLE_CLOUD_DRIVE_ON_EMAIL_LOGIN = 11;

    public static final String DIALOG_TAG_ASK_TO_ENABLE_CLOUD = "AskToEnableCloud";
    public static final String DIALOG_TAG_JUMP_OVER = "JumpOverDialog";
    public static final String DIALOG_TAG_NO_EMAIL = "NoEmail";
    public static final String DIALOG_TAG_VERIFY_EMAIL_PROGRESS_DIALOG_TAG = "VerifyEmailDialog";

    /**
     * Set once in onCreate; only shouldPromptEnableCloudSync reads it.
     */
    private int mStartPurpose;
    /**
     * When true, a successful finish or skip opens MainActivity instead of returning a result to a
     * caller.
     */
    private boolean mIsNavigation = false;

    /**
     * Every fragment in the container, the first one included, goes on the back stack under this
     * tag, so the entry count equals the number of visible login steps.
     */
    private static final String BACK_STACK_TAG_COMPOSITE_LOGIN_ACTIVITY = "back_stack_tag_composite_login_activity";

    /**
     * Starts for a result with purpose UPGRADE_TO_PRO; no code in this class reads that value
     * apart from comparing the purpose with ENABLE_CLOUD_SYNC.
     */
    public static void startLoginForResultToUpgradeToPro(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CompositeLoginActivity.class);
        intent.putExtra(INTENT_KEY_START_PURPOSE, INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * With this purpose, shouldPromptEnableCloudSync returns false, because the caller already
     * asked for cloud sync.
     */
    public static void startLoginForResultToEnableCloudSync(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CompositeLoginActivity.class);
        intent.putExtra(INTENT_KEY_START_PURPOSE, INTENT_VALUE_START_PURPOSE_ENABLE_CLOUD_SYNC);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses startActivity without a request code, so success opens MainActivity rather than setting
     * a result.
     */
    public static void startLoginFromNavigation(Activity activity) {
        Intent intent = new Intent(activity, CompositeLoginActivity.class);
        intent.putExtra(INTENT_KEY_IS_NAVIGATION, true);
        activity.startActivity(intent);
    }

    /**
     * No extras, so the purpose stays NORMAL and navigation mode stays off.
     */
    public static void startLoginForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CompositeLoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startLogin(Activity activity) {
        activity.startActivity(new Intent(activity, CompositeLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composite_login);

        // A launch count of 0 sends a tracking event marking a first-run user.
        int launchTimes = GlobalConfigController.INSTANCE.getLaunchTimes();
        if (launchTimes == 0) {
            EasyTracker.getInstance().sendEvent("fresh_user_set_email_v3", null);
        }

        // If there is no intent, the purpose defaults to NORMAL and mIsNavigation keeps its
        // initial false.
        Intent intent = getIntent();
        if (null != intent) {
            mStartPurpose = getIntent().getIntExtra(INTENT_KEY_START_PURPOSE, INTENT_VALUE_START_PURPOSE_NORMAL);
            mIsNavigation = getIntent().getBooleanExtra(INTENT_KEY_IS_NAVIGATION, false);
        } else {
            mStartPurpose = INTENT_VALUE_START_PURPOSE_NORMAL;
        }

        // One-click login is offered only when a region can be read from the SIM; a null region
        // turns it off.
        String region = AndroidUtils.getRegionBySim(this);
        boolean isOneClickLogin = region != null;

        Fragment otherwayLoginFragment = new OtherWayLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_ARGS_ONE_CLICK_LOGIN_ENABLED, isOneClickLogin);
        otherwayLoginFragment.setArguments(bundle);

        // The first screen goes on the back stack too, so popUp and onBackPressed see a count of 1
        // while only this screen is shown.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.login_content, otherwayLoginFragment)
                .addToBackStack(BACK_STACK_TAG_COMPOSITE_LOGIN_ACTIVITY)
                .commit();
    }

    /**
     * Each pushed step gets its own back-stack entry, so a later popUp returns to the step below
     * it.
     */
    @Override
    public void add(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.login_content, fragment)
                .addToBackStack(BACK_STACK_TAG_COMPOSITE_LOGIN_ACTIVITY)
                .commit();
    }

    /**
     * With exactly one entry, only the first screen remains, so the activity finishes instead of
     * leaving an empty container. With more entries, the top step is popped. A count of 0 means
     * the stack is out of step with the screens and is only logged.
     */
    @Override
    public void popUp() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (1 == fragmentManager.getBackStackEntryCount()) {
            finish();
        } else if (1 < fragmentManager.getBackStackEntryCount()) {
            fragmentManager.popBackStack();
        } else {
            gDebug.e(" Current fragment stack is error.");
        }
    }

    /**
     * Mirrors popUp: with one entry the activity finishes, otherwise the default handling pops the
     * top fragment.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (1 == fragmentManager.getBackStackEntryCount()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    public boolean isFromNavigation() {
        return mIsNavigation;
    }

    /**
     * Skip-login path from JumpOverDialogFragment. A phone number is stored as the recovery phone
     * and marks the phone license status for a query. An email is stored as the recovery email and
     * marks the email license status for a query. Either way it then records the navigation finish
     * time and opens the main screen.
     */
    private void handleJumpOver(String phoneNumberOrEmail, boolean usingPhone) {
        if (usingPhone) {
            GlobalConfigController.INSTANCE.setUsingPhoneForRecovery(true);
            UserConfigController.INSTANCE.setRecoveryPhoneNumber(phoneNumberOrEmail);
            GlobalConfigController.INSTANCE.setShouldQueryPhoneLicenseStatus(true);
            EasyTracker.getInstance().sendEvent("NavigationUsePhoneNumber", null);
        } else {
            GlobalConfigController.INSTANCE.setUsingPhoneForRecovery(false);
            UserConfigController.INSTANCE.setRecoveryEmail(phoneNumberOrEmail);
            GlobalConfigController.INSTANCE.setShouldQueryEmailLicenseStatus(true);
            EasyTracker.getInstance().sendEvent("NavigationUseEmail", null);
        }
        GlobalConfigController.INSTANCE.setUsingPhoneForRecovery(usingPhone);
        finishNavigationAndStartMainUI();
        EasyTracker.getInstance().sendEvent("navigation_action", EasyTracker.EventParamBuilder.value("GoToMainUI"));
    }

    /**
     * Stores the current time as the navigation finish time before MainActivity starts and this
     * activity finishes.
     */
    private void finishNavigationAndStartMainUI() {
        GlobalConfigController.INSTANCE.setNavigationFinishedTime(System.currentTimeMillis());
        startMainActivity();
    }

    private void startMainActivity() {
        MainActivity.Companion.start(this);
        finish();
    }

    private void showNoEmailDialog() {
        NoEmailAddressDialogFragment.newInstance().showSafely(this, DIALOG_TAG_NO_EMAIL);
    }

    public void startLinkGoogleDriveOnEmailLogin() {

    }

    /**
     * Handling for both codes goes through delayHandleOfOnActivityResult, and the result code is
     * only logged. For REQUEST_CODE_ENABLE_CLOUD_DRIVE, every OtherWayLoginFragment and
     * VerificationCodeFragment in the fragment manager is notified whether linking succeeded or
     * not. For REQUEST_CODE_ENABLE_CLOUD_DRIVE_ON_EMAIL_LOGIN, login finishes as a success
     * whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ENABLE_CLOUD_DRIVE) {
            delayHandleOfOnActivityResult(requestCode, resultCode, data, (reqCode, resCode, resultData) -> {
                if (resCode == RESULT_OK) {
                    gDebug.d("enable cloud sync successfully");
                } else {
                    gDebug.d("enable cloud sync failed");
                }
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof OtherWayLoginFragment) {
                        ((OtherWayLoginFragment) fragment).getPresenter().onLinkCloudDriveBack();
                    }
                    if (fragment instanceof VerificationCodeFragment) {
                        ((VerificationCodeFragment) fragment).getPresenter().onLinkCloudDriveBack();
                    }
                }
            });
        } else if (requestCode == REQUEST_CODE_ENABLE_CLOUD_DRIVE_ON_EMAIL_LOGIN) {
            // Finishes as a success even when the linking activity returned a cancel code.
            delayHandleOfOnActivityResult(requestCode, resultCode, data, (reqCode, resCode, resultData) -> {
                finishWithSuccessResult();
            });
        }
    }

    /**
     * In navigation mode, no result is set and MainActivity opens. Otherwise the caller gets
     * RESULT_OK and this activity closes. Each branch sends its own tracking event.
     */
    public void finishWithSuccessResult() {
        if (mIsNavigation) {
            finishNavigationAndStartMainUI();
            EasyTracker.getInstance().sendEvent("FinishLoginFromNavigation", null);
        } else {
            setResult(RESULT_OK);
            finish();
            EasyTracker.getInstance().sendEvent("FinishLogin", null);
        }
    }


    /**
     * False only when started with startLoginForResultToEnableCloudSync; purposes NORMAL and
     * UPGRADE_TO_PRO both return true.
     */
    public boolean shouldPromptEnableCloudSync() {
        return mStartPurpose != INTENT_VALUE_START_PURPOSE_ENABLE_CLOUD_SYNC;
    }

    /**
     * The whole string must match: an optional "+86" or "86", then "1", a block that limits the
     * following digits, then six digits. For example, 13912345678 reads as 1, "3912" from the
     * 3\d{3} branch, then 345678.
     */
    public static boolean validateChinaPhoneNumber(final String phone) {
        Pattern p = Pattern.compile("^(?:\\+?86)?1(?:3\\d{3}|5[^4\\D]\\d{2}|8\\d{3}|7(?:[0-35-9]\\d{2}|4(?:0\\d|1[0-2]|9\\d))|9[0-35-9]\\d{2}|6[2567]\\d{2}|4(?:(?:10|4[01])\\d{3}|[68]\\d{4}|[579]\\d{2}))\\d{6}$");
        // A null phone returns false before any matching.
        if (phone == null) return false;
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * True when Long.parseLong accepts the text, so a leading '+' or '-' is allowed, while empty
     * text, spaces, letters and values beyond the long range return false.
     */
    public static boolean isAllNumber(String source) {
        try {
            Long.parseLong(source);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for a QQ number and publishes it as an address through the activity's
     * CompositeLoginModel.
     */
    public static class NoEmailAddressDialogFragment extends ThinkDialogFragment<CompositeLoginActivity> {
        public static NoEmailAddressDialogFragment newInstance() {
            return new NoEmailAddressDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CompositeLoginActivity activity = getHostActivity();

            View view = View.inflate(getActivity(), R.layout.dialog_no_email_address, null);

            final TextView tvErrorMessage = view.findViewById(R.id.tv_error_message);
            final EditText etQQNumber = view.findViewById(R.id.et_qq_number);
            // Any edit hides the error message until the next failed submit.
            etQQNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    tvErrorMessage.setVisibility(View.GONE);
                }
            });

            AlertDialog dialog = new ThinkDialogFragment.Builder(getActivity())
                    .setTitle("输入您的 QQ 号码")
                    .setView(view)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            // The positive button's listener is replaced after the dialog is shown, so a tap no
            // longer closes the dialog by itself; bad input keeps it open and only the valid path
            // calls dismiss.
            dialog.setOnShowListener(dialogInterface -> {
                AlertDialog alertDialog = (AlertDialog) dialogInterface;

                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(v -> {
                    String qqNumber = etQQNumber.getText().toString();
                    // Empty or non-numeric input shakes the field and shows the error without
                    // closing the dialog.
                    if (TextUtils.isEmpty(qqNumber) || !isAllNumber(qqNumber)) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                        etQQNumber.startAnimation(animation);

                        tvErrorMessage.setVisibility(View.VISIBLE);
                        tvErrorMessage.setText("QQ 号码格式不正确");
                        return;
                    }
                    // The provider is scoped to the host activity, so any code that asks the same
                    // activity's store for CompositeLoginModel gets the same instance and observes
                    // the value.
                    ViewModelProvider.AndroidViewModelFactory factory = new ViewModelProvider.AndroidViewModelFactory(activity.getApplication());
                    ViewModelProvider modelProvider = new ViewModelProvider(activity, factory);

                    CompositeLoginModel model = modelProvider.get(CompositeLoginModel.class);
                    model.setQQNumber(qqNumber + "@qq.com");
                    dismiss();
                });

                // Asks for the soft keyboard once the dialog is shown, so the input field is ready
                // for typing.
                final InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(etQQNumber,
                        InputMethodManager.SHOW_IMPLICIT);
            });
            return dialog;
        }


    }

    /**
     * Lets the user skip login by giving an email or a mainland-China phone number for recovery,
     * and links to the QQ dialog when they have no email.
     */
    public static class JumpOverDialogFragment extends ThinkDialogFragment<CompositeLoginActivity> {
        public static JumpOverDialogFragment newInstance() {
            return new JumpOverDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            CompositeLoginActivity activity = getHostActivity();
            // Without a host activity there is nothing to hand the input to, so an empty dialog is
            // returned and dismissed.
            if (activity == null) {
                return emptyDialogAndDismiss();
            }
            View view = View.inflate(getActivity(), R.layout.dialog_jump_over, null);
            final MaterialEditText etEmailOrPhoneNumber = view.findViewById(R.id.et_email_or_phone_number);
            etEmailOrPhoneNumber.setHint(getString(R.string.jump_over_hint));
            etEmailOrPhoneNumber.setFloatingLabelText(null);
            final TextView tvErrorTips = view.findViewById(R.id.tv_error_tips);
            final TextView tvNoEmail = view.findViewById(R.id.tv_no_email);
            final AlertDialog dialog = new ThinkDialogFragment.Builder(getActivity())
                    .setTitle(R.string.jump_over_title)
                    .setView(view)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // Closes this dialog before opening the QQ-number dialog in its place.
            tvNoEmail.setOnClickListener(v -> {
                dialog.dismiss();
                if (getHostActivity() != null) {
                    getHostActivity().showNoEmailDialog();
                }
            });
            // As in the QQ dialog, the positive button is rewired after showing, so a failed check
            // leaves the dialog open.
            dialog.setOnShowListener(dialogInterface -> {
                CompositeLoginActivity hostActivity = getHostActivity();
                if (hostActivity == null) {
                    return;
                }
                AlertDialog ad = (AlertDialog) dialogInterface;
                Button positiveButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(v -> {
                    if (etEmailOrPhoneNumber.getText() == null) {
                        return;
                    }
                    Animation animation = AnimationUtils.loadAnimation(hostActivity, R.anim.shake);
                    // Surrounding spaces are trimmed first, so input made only of spaces counts as
                    // empty and just shakes the field.
                    String text = etEmailOrPhoneNumber.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        etEmailOrPhoneNumber.startAnimation(animation);
                        return;
                    }
                    // Input that parses as a number is checked as a phone number; everything else
                    // is checked as an email. For example, "12345" is numeric but fails the phone
                    // pattern and shows the error.
                    if (isAllNumber(text)) {
                        if (validateChinaPhoneNumber(text)) {
                            hostActivity.handleJumpOver(text, true);
                        } else {
                            tvErrorTips.setVisibility(View.VISIBLE);
                            tvErrorTips.setText(getString(R.string.please_correct_email_or_phone_number));
                            etEmailOrPhoneNumber.startAnimation(animation);
                            return;
                        }
                    } else {
                        // Valid emails are saved as the recovery email through handleJumpOver,
                        // which also starts MainActivity and finishes the host.
                        if (StringUtils.validateEmail(text)) {
                            hostActivity.handleJumpOver(text, false);
                        } else {
                            tvErrorTips.setVisibility(View.VISIBLE);
                            tvErrorTips.setText(getString(R.string.please_correct_email_or_phone_number));
                            etEmailOrPhoneNumber.startAnimation(animation);
                            return;
                        }
                    }
                    // Reached only after handleJumpOver; every failure path returns before this.
                    dialog.dismiss();
                });
                etEmailOrPhoneNumber.requestFocus();
                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etEmailOrPhoneNumber, InputMethodManager.SHOW_IMPLICIT);
                }
            });
            return dialog;
        }
    }

    /**
     * Tells the user to check their account when no code arrived; the negative button is labelled
     * Resend and calls the listener.
     */
    public static class NoVerificationCodeDialogFragment extends ThinkDialogFragment<CompositeLoginActivity> {
        /**
         * A plain field, not saved in arguments or state. If it is not set, tapping Resend does
         * nothing.
         */
        private onResendButtonClickListener mOnResendButtonClickListener;

        public static NoVerificationCodeDialogFragment newInstance() {
            return new NoVerificationCodeDialogFragment();
        }

        public void setOnResendButtonClickListener(onResendButtonClickListener listener) {
            mOnResendButtonClickListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new ThinkDialogFragment.Builder(getActivity())
                    .setTitle(R.string.did_not_receive_verify_code)
                    .setMessage(R.string.confirm_account_if_correctly)
                    .setPositiveButton(R.string.got_it, null)
                    .setNegativeButton(R.string.resend, (dialog, which) -> {
                        if (mOnResendButtonClickListener != null) {
                            mOnResendButtonClickListener.onResendButtonClick();
                        }
                    })
                    .create();
        }

        /**
         * Set by the caller through setOnResendButtonClickListener; invoked only from the Resend
         * button.
         */
        public interface onResendButtonClickListener {
            void onResendButtonClick();
        }
    }

    /**
     * Shown after a Google login to name the recovery email. It cannot be cancelled, so the only
     * way out is the button that finishes login.
     */
    public static class RecoveryEmailPromptDialogFragment extends ThinkDialogFragment<CompositeLoginActivity> {

        public static RecoveryEmailPromptDialogFragment newInstance(String email) {
            RecoveryEmailPromptDialogFragment recoveryEmailPromptDialogFragment = new RecoveryEmailPromptDialogFragment();
            Bundle args = new Bundle();
            args.putString("mailAddress", email);
            recoveryEmailPromptDialogFragment.setArguments(args);
            // Back and outside taps are ignored, so finishWithSuccessResult runs only through the
            // Got it button.
            recoveryEmailPromptDialogFragment.setCancelable(false);
            return recoveryEmailPromptDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The address comes from arguments, which the fragment framework restores after
            // recreation; missing arguments give a null address in the message.
            String emailAddress = getArguments() != null ? getArguments().getString("mailAddress") : null;
            Spanned message = UiUtils.highlightSpanStr(getString(R.string.dialog_message_google_login_complete_with_recovery_email, emailAddress));
            return new ThinkDialogFragment.Builder(getContext())
                    .setImageTitle(R.drawable.img_vector_account)
                    .setTitle(R.string.dialog_title_google_login_complete)
                    .setMessage(message)
                    .setPositiveButton(R.string.got_it, (dialog, which) -> {
                        // If the host activity is gone, the tap only closes the dialog.
                        CompositeLoginActivity activity = getHostActivity();
                        if (activity != null) {
                            activity.finishWithSuccessResult();
                        }
                    })
                    .create();
        }
    }

}
