/*
 * Requests that a verification code be emailed for one of three purposes: binding an account,
 * verifying an address or resetting a password. The constructor fixes the address and the purpose.
 * runInBackground uses the purpose to pick the matching email controller call and records a
 * network failure flag or an API error code in fields. onPostRun shows a toast with the address
 * and then reports to the optional callback. Success needs a non-null result whose isSuccess is
 * set; anything else is reported with the stored flag and code.
 */
package com.melbenex.feature.main.business.asynctask;

import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import com.melbenex.R;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountApi;
import com.melbenex.feature.main.business.ThinkEmailController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

/**
 * 发送验证邮箱的 email
 */
public class SendVerificationEmailAsyncTask extends ManagedAsyncTask<Void, Void, ThinkAccountApi.SendVerifyCodeResult> {

    private static final ThLog gDebug
            = ThLog.createCommonLogger(ThLog
                            .getDecryptedLogTag("340A01000902040E0906073E131F08012A093E0E1A261C160A3C33171404"));

    private SendVerificationEmailCallback mSendVerificationEmailCallback;

    /**
     * Set only by an IOException; it stays false for API errors.
     */
    private boolean mIsNetworkError = false;
    /**
     * Zero until an API exception supplies its error code, so a failure with code 0 and no network
     * flag means no exception was caught.
     */
    private int mErrorCode = 0;

    private Context mAppContext;
    private String mEmailAddress;
    private SendVerificationEmailType mSendVerificationEmailType;

    /**
     * 发送邮件验证
     *
     * @param context
     * @param emailAddress              邮箱地址
     * @param sendVerificationEmailType 验证邮箱的目的
     */
    public SendVerificationEmailAsyncTask(Context context, String emailAddress,
                                          SendVerificationEmailType sendVerificationEmailType) {
        mAppContext = context.getApplicationContext();
        mEmailAddress = emailAddress;
        mSendVerificationEmailType = sendVerificationEmailType;
    }

    public void setSendVerificationEmailCallback(SendVerificationEmailCallback callback) {
        mSendVerificationEmailCallback = callback;
    }

    @Override
    protected void onPreRun() {
        if (mSendVerificationEmailCallback != null) {
            mSendVerificationEmailCallback.onSendVerificationEmailStart(getTaskId());
        }
    }

    @Override
    protected ThinkAccountApi.SendVerifyCodeResult runInBackground(Void... args) {
        ThinkAccountApi.SendVerifyCodeResult sendVerifyCodeResult = null;
        try {
            ThinkEmailController emailController = ThinkEmailController.getInstance(mAppContext);
            // Each of the three enum values maps to its own controller method; the result stays
            // null on the default branch.
            switch (mSendVerificationEmailType) {
                case BindAccount:   //绑定邮箱
                    sendVerifyCodeResult = emailController.sendVerificationCodeForBindAccount(mEmailAddress);
                    break;
                case VerifyEmail:   //验证邮箱
                    sendVerifyCodeResult = emailController.sendVerificationCodeForVerifyEmail(mEmailAddress);
                    break;
                case ResetPassword: //重置密码
                    sendVerifyCodeResult = emailController.sendVerificationCodeForResetPassword(mEmailAddress);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            gDebug.e("SendVerifyCode network connect error", e);
            mIsNetworkError = true;
        } catch (ThinkAccountApiException e) {
            gDebug.e(e.getMessage(), e);
            mErrorCode = e.getErrorCode();
        }
        return sendVerifyCodeResult;
    }

    @Override
    protected void onPostRun(ThinkAccountApi.SendVerifyCodeResult sendVerifyCodeResult) {
        // The toast is shown whether or not a callback is set, and only when the address is
        // non-empty; the address is formatted into the string resource and rendered through
        // Html.fromHtml.
        if (sendVerifyCodeResult != null && sendVerifyCodeResult.isSuccess) {
            if (mEmailAddress != null && mEmailAddress.length() > 0) {
                Toast.makeText(mAppContext, Html.fromHtml(mAppContext.getString(R.string.text_intro_verify_account, mEmailAddress)),
                        Toast.LENGTH_LONG).show();
            }

        }

        if (mSendVerificationEmailCallback != null) {
            // On success, the callback gets the verifyCode field from the server result as well as
            // the address.
            if (sendVerifyCodeResult != null && sendVerifyCodeResult.isSuccess) {
                //发送成功
                mSendVerificationEmailCallback.onSendVerificationEmailSuccessfully(mEmailAddress, sendVerifyCodeResult.verifyCode);
            } else {
                //发送失败
                mSendVerificationEmailCallback.onSendVerificationEmailUnsuccessfully(mIsNetworkError, mErrorCode);
            }
        }
    }

    /**
     * Failure reports a network flag and an error code instead of the exception itself.
     */
    public interface SendVerificationEmailCallback {
        void onSendVerificationEmailStart(String taskId);

        void onSendVerificationEmailSuccessfully(String emailAddress, String verificationCode);

        void onSendVerificationEmailUnsuccessfully(boolean networkError, int errorCode);
    }

    /**
     * 发送验证邮件的原因，是绑定邮箱？验证邮箱？还是重置密码？
     */
    public enum SendVerificationEmailType {
        BindAccount,
        ResetPassword,
        VerifyEmail
    }
}
