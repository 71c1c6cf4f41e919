/*
 * Requests a phone verification code for a given number and reports start, success or failure to
 * an optional callback, showing a toast on success. runInBackground calls the account API with the
 * VerifyPhone action and gets back a status string. A network failure sets a flag and an API
 * failure stores its error code, and onPostRun reads both later. Only the exact status "success"
 * counts as a sent code.
 */
package com.melbenex.feature.main.business.asynctask;

import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import com.melbenex.R;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountApi;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

/**
 * 发送手机号码的验证码
 */
public class SendVerificationPhoneNoAsyncTask extends ManagedAsyncTask<Void, Void, String> {

    private static final ThLog gDebug = ThLog.fromClass(SendVerificationPhoneNoAsyncTask.class);

    private SendVerificationPhoneNoCallback mSendVerificationPhoneNoCallback;

    private boolean mIsNetworkError = false;
    /**
     * Stays 0 unless an API exception replaces it; a network failure leaves it at 0 with the flag
     * set.
     */
    private int mErrorCode = 0;
    private final Context mAppContext;
    private final String mPhoneNumber;

    /**
     * 发送手机验证码
     * @param context
     * @param phoneNumber 手机号
     */
    public SendVerificationPhoneNoAsyncTask(Context context, String phoneNumber) {
        mAppContext = context.getApplicationContext();
        mPhoneNumber = phoneNumber;
    }

    public void setSendVerificationPhoneNoCallback(SendVerificationPhoneNoCallback callback) {
        mSendVerificationPhoneNoCallback = callback;
    }

    @Override
    protected void onPreRun() {
        if (mSendVerificationPhoneNoCallback != null) {
            mSendVerificationPhoneNoCallback.onSendVerificationPhoneNoStart(getTaskId());
        }
    }

    @Override
    protected String runInBackground(Void... args) {
        // Starts empty rather than null, so a caught exception yields a status that is not
        // "success" and is reported as failure.
        String sendStatus = "";
        try {
           sendStatus = ThinkAccountApi.sendVerifyCodePhoneNo(mAppContext,mPhoneNumber, ThinkAccountApi.VerifyCodeAction.VerifyPhone);
        } catch (IOException e) {
            gDebug.e("SendVerifyCode network connect error", e);
            mIsNetworkError = true;
        } catch (ThinkAccountApiException e) {
            gDebug.e(e.getMessage(), e);
            mErrorCode = e.getErrorCode();
        }
        return sendStatus;
    }

    @Override
    protected void onPostRun(String sendStatus) {
        // Comparing on the literal first keeps a null status from throwing; the toast also needs a
        // non-empty number.
        if ("success".equals(sendStatus)) {
            if (mPhoneNumber != null && mPhoneNumber.length() > 0) {
                gDebug.i(mPhoneNumber);
                Toast.makeText(mAppContext, Html.fromHtml(mAppContext.getString(R.string.text_intro_verify_account, mPhoneNumber)),
                        Toast.LENGTH_LONG).show();
            }

        }

        if (mSendVerificationPhoneNoCallback != null) {
            // The null check here matches the literal-first test above, so both branches agree on
            // what success means.
            if (sendStatus != null && sendStatus.equals("success")) {
                //发送成功
                mSendVerificationPhoneNoCallback.onSendVerificationPhoneNoSuccessfully(this.mPhoneNumber);
            } else {
                //发送失败
                mSendVerificationPhoneNoCallback.onSendVerificationPhoneNoUnsuccessfully(mIsNetworkError, mErrorCode);
            }
        }
    }

    public interface SendVerificationPhoneNoCallback {
        void onSendVerificationPhoneNoStart(String taskId);

        void onSendVerificationPhoneNoSuccessfully(String phoneNumber);

        void onSendVerificationPhoneNoUnsuccessfully(boolean networkError, int errorCode);
    }
}
