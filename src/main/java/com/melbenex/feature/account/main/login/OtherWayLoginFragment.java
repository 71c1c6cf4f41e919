package com.melbenex.feature.account.main.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.melbenex.R;
import com.melbenex.databinding.FragmentOtherWayLoginBinding;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.main.container.CompositeLoginActivity;
import com.melbenex.feature.account.main.container.CompositeLoginModel;
import com.melbenex.feature.account.main.verification.VerificationCodeFragment;
import com.melbenex.util.UiUtils;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.listener.UMTokenResultListener;
import com.welvelix.common.ThLog;
import com.welvelix.common.ui.dialog.ProgressDialogFragment;
import com.welvelix.common.ui.mvp.factory.RequiresPresenter;
import com.welvelix.common.ui.mvp.view.PresentableFragment;
import com.welvelix.common.ui.umenglogin.Constant;
import com.welvelix.common.ui.umenglogin.config.AuthPageConfig;
import com.welvelix.common.ui.umenglogin.config.BaseUIConfig;
import com.welvelix.common.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first login page. The user enters an email or a China phone number and gets a verification
 * code, which VerificationCodeFragment then takes; or, when the activity allows it and the phone
 * supports it, logs in with the phone's own number on Umeng's one-click login page.
 */
@RequiresPresenter(OtherWayLoginPresenter.class)
public class OtherWayLoginFragment extends PresentableFragment<OtherWayLoginContract.P> implements OtherWayLoginContract.V {

    private static final ThLog gDebug = ThLog.fromClass(OtherWayLoginFragment.class);

    /**
     * Dialog tags must match between show and dismiss calls, or UiUtils.dismissDialogFragment will
     * not find the dialog.
     */
    private static final String DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS = "SendVerificationCodeDialog";
    private static final String DIALOG_TAG_ONE_CLICK_LOGIN_PROGRESS = "OneClickLoginDialog";
    private static final int ONE_CLICK_LOGIN_TOKEN_TIMEOUT_MILLIS = 5000;

    private FragmentOtherWayLoginBinding mBinding;
    private UMVerifyHelper mUMVerifyHelper;
    private AuthPageConfig mAuthPageConfig;
    private boolean mIsCloudEnabled = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = FragmentOtherWayLoginBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBinding.imgClose.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof CompositeLoginActivity) {
                ((CompositeLoginActivity) activity).popUp();
            }
        });

        // Skipping login is offered only in the first-run navigation.
        FragmentActivity activity = requireActivity();
        boolean isFromNavigation = activity instanceof CompositeLoginActivity
                && ((CompositeLoginActivity) activity).isFromNavigation();
        mBinding.tvJumpOver.setVisibility(isFromNavigation ? View.VISIBLE : View.GONE);
        mBinding.tvJumpOver.setOnClickListener(v -> CompositeLoginActivity.JumpOverDialogFragment.newInstance()
                .showSafely(requireActivity(), CompositeLoginActivity.DIALOG_TAG_JUMP_OVER));

        mBinding.etAccount.addTextChangedListener(mAccountTextWatcher);
        mBinding.btnDeleteAccount.setOnClickListener(v -> mBinding.etAccount.setText(null));
        mBinding.btnGetVerificationCode.setOnClickListener(v -> onGetVerificationCodeClicked());

        // A QQ number entered in the no-email dialog arrives as <number>@qq.com and becomes the
        // account to send the code to.
        CompositeLoginModel loginModel = new ViewModelProvider(activity,
                new ViewModelProvider.AndroidViewModelFactory(activity.getApplication()))
                .get(CompositeLoginModel.class);
        loginModel.getQQNumber().observe(getViewLifecycleOwner(), qqEmail -> mBinding.etAccount.setText(qqEmail));

        Bundle args = getArguments();
        boolean isOneClickLoginEnabled = args != null
                && args.getBoolean(CompositeLoginActivity.KEY_ARGS_ONE_CLICK_LOGIN_ENABLED, false);
        setOneClickLoginVisible(isOneClickLoginEnabled);
        if (isOneClickLoginEnabled) {
            mBinding.imgOneClickLogin.setOnClickListener(v -> startOneClickLogin());
            mBinding.tvOneClickLogin.setOnClickListener(v -> startOneClickLogin());
            // When the phone cannot log in with its number, onTokenFailed hides the one-click way.
            mUMVerifyHelper = UMVerifyHelper.getInstance(requireContext(), mTokenResultListener);
            mUMVerifyHelper.checkEnvAvailable(UMVerifyHelper.SERVICE_TYPE_LOGIN);
        }
    }

    private void setOneClickLoginVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mBinding.imgOneClickLogin.setVisibility(visibility);
        mBinding.tvOneClickLogin.setVisibility(visibility);
        mBinding.tvServiceProvider.setVisibility(visibility);
    }

    /**
     * Input is trimmed first. Empty input only shakes the field. Input that parses as a number
     * must be a China phone number, anything else a valid email; otherwise the error tip shows.
     * A valid account is kept in CompositeLoginModel for VerificationCodeFragment and the code is
     * sent to it.
     */
    private void onGetVerificationCodeClicked() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        String account = mBinding.etAccount.getText() == null ? "" : mBinding.etAccount.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            mBinding.etAccount.startAnimation(animation);
            return;
        }
        boolean isEmail = !CompositeLoginActivity.isAllNumber(account);
        boolean isValid = isEmail ? StringUtils.validateEmail(account)
                : CompositeLoginActivity.validateChinaPhoneNumber(account);
        if (!isValid) {
            mBinding.tvAccountErrorTips.setVisibility(View.VISIBLE);
            mBinding.tvAccountErrorTips.setText(getString(R.string.please_correct_email_or_phone_number));
            mBinding.etAccount.startAnimation(animation);
            return;
        }

        FragmentActivity activity = requireActivity();
        CompositeLoginModel loginModel = new ViewModelProvider(activity,
                new ViewModelProvider.AndroidViewModelFactory(activity.getApplication()))
                .get(CompositeLoginModel.class);
        loginModel.setAccount(account);
        loginModel.setIsEmail(isEmail);
        if (isEmail) {
            getPresenter().sendVerificationEmail(account);
        } else {
            getPresenter().sendVerificationPhoneNumber(account);
        }
    }

    /**
     * Opens Umeng's one-click login page; its cloud check box sets the choice passed on with the
     * token.
     */
    private void startOneClickLogin() {
        FragmentActivity activity = requireActivity();
        if (mAuthPageConfig == null) {
            mAuthPageConfig = BaseUIConfig.init(Constant.UI_TYPE.DIALOG_PORT, activity, mUMVerifyHelper);
            mAuthPageConfig.setOnCloudEnabledListener(isChecked -> mIsCloudEnabled = isChecked);
            mAuthPageConfig.setPrivacyPolicyUrl("https://docs.example/doc/privacy-policy");
            mAuthPageConfig.configAuthPage();
        }
        mUMVerifyHelper.getLoginToken(activity, ONE_CLICK_LOGIN_TOKEN_TIMEOUT_MILLIS);
    }

    /**
     * Results come as JSON with "code" and "msg", plus "token" once the user has confirmed on the
     * login page; only that token is acted on.
     */
    private final UMTokenResultListener mTokenResultListener = new UMTokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            String token;
            try {
                token = new JSONObject(ret).optString("token");
            } catch (JSONException e) {
                gDebug.e("Unreadable one-click login result: " + ret, e);
                return;
            }
            if (!TextUtils.isEmpty(token)) {
                getPresenter().oneClickLoginWithToken(token, mIsCloudEnabled);
            }
        }

        @Override
        public void onTokenFailed(String ret) {
            gDebug.d("One-click login failed: " + ret);
            // Before the login page has been opened, this is the failed environment check: the
            // phone cannot log in with its number, so only the code way is left.
            if (mAuthPageConfig == null) {
                setOneClickLoginVisible(false);
            } else {
                mUMVerifyHelper.quitLoginPage();
            }
        }
    };

    private final TextWatcher mAccountTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit hides the previous error tip.
            mBinding.tvAccountErrorTips.setVisibility(View.GONE);
        }
    };

    @Override
    public void showSendVerificationStartDialog(String taskId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ProgressDialogFragment progressDialogFragment
                    = new ProgressDialogFragment.Builder(activity)
                    .setMessage(R.string.dialog_send_verify_code)
                    .create(taskId);
            progressDialogFragment.show(activity.getSupportFragmentManager(), DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS);
        } else {
            gDebug.e("showSendVerificationStartDialog: activity is null!");
        }
    }

    /**
     * The code is on its way, so the page for entering it opens; it reads the account from
     * CompositeLoginModel.
     */
    @Override
    public void showSendVerificationSuccessfulResult() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CompositeLoginActivity) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_SENDING_VERIFICATION_CODE_PROGRESS);
            ((CompositeLoginActivity) activity).add(new VerificationCodeFragment());
        } else {
            gDebug.e("showSendVerificationSuccessfulResult: activity is null!");
        }
    }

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

    @Override
    public void showOneClickLoginStart(String taskId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ProgressDialogFragment fragment = new ProgressDialogFragment.Builder(activity)
                    .setMessage(R.string.verifying)
                    .create(taskId);
            fragment.showSafely(activity, DIALOG_TAG_ONE_CLICK_LOGIN_PROGRESS);
        } else {
            gDebug.e("showOneClickLoginStart: activity is null!");
        }
    }

    @Override
    public void showOneClickLoginSuccess() {
        FragmentActivity activity = getActivity();
        if (activity instanceof CompositeLoginActivity) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_ONE_CLICK_LOGIN_PROGRESS);
            ((CompositeLoginActivity) activity).finishWithSuccessResult();
        } else {
            gDebug.e("showOneClickLoginSuccess: activity is null!");
        }
    }

    /**
     * An account API error shows its code; any other failure is shown as a network error.
     */
    @Override
    public void showOneClickLoginFailed(Exception e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.dismissDialogFragment(activity, DIALOG_TAG_ONE_CLICK_LOGIN_PROGRESS);
            String tip;
            if (e instanceof ThinkAccountApiException) {
                tip = getString(R.string.error_code, String.valueOf(((ThinkAccountApiException) e).getErrorCode()));
            } else {
                tip = getString(R.string.msg_network_error);
            }
            Toast.makeText(getContext(), tip, Toast.LENGTH_LONG).show();
        } else {
            gDebug.e("showOneClickLoginFailed: activity is null!");
        }
    }

    @Override
    public void quitOneClickLoginPage() {
        if (mUMVerifyHelper != null) {
            mUMVerifyHelper.quitLoginPage();
        }
    }

    /**
     * This app has no cloud drive to link, so login goes on as it does when linking comes back.
     */
    @Override
    public void startEnableCloud() {
        getPresenter().onLinkCloudDriveBack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAuthPageConfig != null) {
            mAuthPageConfig.release();
            mAuthPageConfig = null;
        } else if (mUMVerifyHelper != null) {
            mUMVerifyHelper.setAuthListener(null);
        }
        mUMVerifyHelper = null;
        mBinding = null;
    }
}
