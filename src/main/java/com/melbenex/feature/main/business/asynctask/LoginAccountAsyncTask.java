/*
 * Logs into an account with a verification code, by email address or by phone number, as a managed
 * background task. The constructor fixes the credentials. A callback set afterwards is told of the
 * start in onPreRun. runInBackground picks the login route and keeps any caught exception in a
 * field, and onPostRun reports success or failure from the account it receives and that stored
 * exception. Each hook reads the callback when it runs, so the callback must be set before the
 * task starts for the start notice to arrive.
 */
package com.melbenex.feature.main.business.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

/**
 * 根据 email 账号或手机号码与验证码登录账号
 */
public class LoginAccountAsyncTask extends ManagedAsyncTask<Void, Void, ThinkAccountInfo> {

    private static final ThLog gDebug
            = ThLog.createCommonLogger(ThLog
                            .getDecryptedLogTag("310A1D0D391E37121B0727300313261C160A3C33171404"));

    /**
     * if mApiCallException is null, then run API successfully
     * otherwise, check mApiCallException to get the exception
     */
    private Exception mApiCallException;
    /**
     * Optional; every hook checks it for null and skips notification when it is unset.
     */
    private LoginAccountCallback mLoginAccountCallback;
    /**
     * The application context is kept instead of the passed one, so the task does not keep a
     * caller such as an activity alive.
     */
    private final Context mAppContext;

    /**
     * 用户输入的邮箱的账号
     */
    private String mEmailAddress;

    /**
     * 用户输入的邮箱地址所收到的邮件中的验证码
     */
    private String mEmailVerificationCode;

    /**
     * 用户输入的手机账号
     */
    private String mPhoneNumber;

    /**
     * 用户输入的手机号码所收到的验证码
     */
    private String mPhoneNumberVerificationCode;


    public LoginAccountAsyncTask(Context context, String emailAddress, String emailVerificationCode,
                                 String phoneNumber, String phoneNumberVerificationCode) {
        mAppContext = context.getApplicationContext();
        mEmailAddress = emailAddress;
        mEmailVerificationCode = emailVerificationCode;
        mPhoneNumber = phoneNumber;
        mPhoneNumberVerificationCode = phoneNumberVerificationCode;
    }

    public void setLoginAccountCallback(LoginAccountCallback loginAccountCallback) {
        mLoginAccountCallback = loginAccountCallback;
    }

    @Override
    protected void onPreRun() {
        if (mLoginAccountCallback != null) {
            mLoginAccountCallback.onLoginAccountStart(getTaskId());
        }
    }

    @Override
    protected ThinkAccountInfo runInBackground(Void... voids) {
        ThinkAccountInfo accountInfo = null;
        ThinkAccountController thinkAccountController = ThinkAccountController.getInstance(mAppContext);

        // A non-null email address selects email login even if a phone number was also given; with
        // no email, both phone fields are passed on as they are, nulls included.
        try {
            /**
             * email 登录
             */
            if (mEmailAddress != null) {
                accountInfo = thinkAccountController.loginEmailAccountWithVerificationCode(mEmailAddress,
                        mEmailVerificationCode);
            } else {    /**手机号码登录 */
                accountInfo = thinkAccountController.loginPhoneNumberAccountWithVerificationCode(
                        mPhoneNumber, mPhoneNumberVerificationCode);
            }

        } catch (ThinkAccountApiException e) {
            // Only these two exception types are caught; either one leaves accountInfo null, so
            // onPostRun treats the run as failed and forwards the stored exception.
            gDebug.e(e.getMessage());
            mApiCallException = e;
        } catch (IOException e) {
            gDebug.w("Network Connect error");
            mApiCallException = e;
        }
        return accountInfo;
    }

    @Override
    protected void onPostRun(ThinkAccountInfo thinkAccountInfo) {
        // Success is judged by a non-null account alone; if the controller returns null without
        // throwing, failure is reported with a null exception.
        if (thinkAccountInfo != null) {
            if (mLoginAccountCallback != null) {
                mLoginAccountCallback.onLoginAccountSuccess(thinkAccountInfo, mPhoneNumber, mEmailAddress);
            }
        } else {
            if (mLoginAccountCallback != null) {
                // The flag tells the callback which route failed: true for email, matching the
                // choice made in runInBackground.
                mLoginAccountCallback.onLoginAccountFailed(mApiCallException, mEmailAddress != null);
            }
        }
    }

    /**
     * Start gets the task id, success gets both identifiers as entered (one may be null), and
     * failure gets the caught exception, which may be null.
     */
    public interface LoginAccountCallback {
        /**
         * 登录start
         *
         * @param taskId
         */
        void onLoginAccountStart(String taskId);

        /**
         * 登录成功
         *
         * @param thinkAccountInfo 账户信息
         * @param phoneNumber      用户输入的手机号码
         * @param emailAddress     用户输入的邮箱账号
         */
        void onLoginAccountSuccess(ThinkAccountInfo thinkAccountInfo, String phoneNumber, String emailAddress);

        /**
         * 登录失败
         *
         * @param apiCallException
         */
        void onLoginAccountFailed(Exception apiCallException, boolean isEmail);
    }
}
