/*
 * Logs into an account with a one-click token as a managed background task and reports start,
 * success or failure to an optional callback. The token is fixed at construction. runInBackground
 * hands it to the account controller and stores any API or I/O exception in a field. When no
 * account comes back, onPostRun passes that exception on. Set the callback before the task starts,
 * since each hook reads it when it runs.
 */
package com.melbenex.feature.main.business.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class OneClickLoginWithTokenAsyncTask extends ManagedAsyncTask<Void, Void, ThinkAccountInfo> {
    private final Context mAppContext;
    /**
     * Passed unchanged to the controller; no null or empty check is made here.
     */
    private final String mToken;

    private static final ThLog gDebug = ThLog.fromClass(OneClickLoginWithTokenAsyncTask.class);

    /**
     * if mApiCallException is null, then run API successfully
     * otherwise, check mApiCallException to get the exception
     */
    private Exception mApiCallException;
    private OneClickLoginCallback mOneClickLoginCallback;

    public OneClickLoginWithTokenAsyncTask(Context context,String token) {
        mAppContext = context.getApplicationContext();
        mToken = token;
    }

    public void setLoginAccountCallback(OneClickLoginCallback oneClickLoginCallback) {
        mOneClickLoginCallback = oneClickLoginCallback;
    }

    @Override
    protected void onPreRun() {
        if (mOneClickLoginCallback != null) {
            mOneClickLoginCallback.onOneClickLoginStart(getTaskId());
        }
    }

    @Override
    protected ThinkAccountInfo runInBackground(Void... voids) {
        ThinkAccountInfo accountInfo = null;
        ThinkAccountController thinkAccountController = ThinkAccountController.getInstance(mAppContext);
        try {
            // A thrown exception leaves accountInfo null, which is the failure signal onPostRun
            // relies on.
            accountInfo = thinkAccountController.oneClickLoginWithToken(mToken);
        } catch (ThinkAccountApiException e) {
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
        // A null account with no caught exception still counts as failure, and the callback then
        // receives null.
        if (thinkAccountInfo != null) {
            if (mOneClickLoginCallback != null) {
                mOneClickLoginCallback.onOneClickLoginSuccess(thinkAccountInfo);
            }
        } else {
            if (mOneClickLoginCallback != null) {
                mOneClickLoginCallback.onOneClickLoginFailed(mApiCallException);
            }
        }
    }

    /**
     * Failure carries only the exception, not which credential was used, since the token is the
     * sole input.
     */
    public interface OneClickLoginCallback {
        /**
         * 一键登录start
         *
         * @param taskId
         */
        void onOneClickLoginStart(String taskId);

        /**
         * 一键登录成功
         *
         * @param thinkAccountInfo 账户信息
         */
        void onOneClickLoginSuccess(ThinkAccountInfo thinkAccountInfo);

        /**
         * 一键登录失败
         *
         * @param apiCallException
         */
        void onOneClickLoginFailed(Exception apiCallException);
    }
}
