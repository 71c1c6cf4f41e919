/*
 * Requests WeChat pre-pay info for one order through ThinkPurchaseController and hands the result
 * to a listener. The constructor fixes the order number, account and user id, and runInBackground
 * passes them to generateWeChatPrePayInfo. onPostRun calls the success or failure callback
 * depending on whether info came back. An account API error code travels from the background step
 * to onPostRun in mErrorCode.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class GetWeChatPrePayInfoAsyncTask extends ManagedAsyncTask<Void, Void, WeChatPayController.WeChatPrePayInfo> {
    private static final ThLog gDebug = ThLog.fromClass(GetWeChatPrePayInfoAsyncTask.class);

    private ThinkPurchaseController mThinkPurchaseController;

    private String mOrderNumber;
    private String mAccount;
    private String mUserId;

    private GetWeChatPrePayInfoAsyncTaskListener mGetWeChatPrePayInfoAsyncTaskListener;

    /**
     * 0 means no API error code; a network failure or a null controller result also ends with 0.
     */
    private int mErrorCode = 0;

    public GetWeChatPrePayInfoAsyncTask(Context appContext, String orderNumber, String account, String userId) {
        mThinkPurchaseController = ThinkPurchaseController.getInstance(appContext);
        mOrderNumber = orderNumber;
        mAccount = account;
        mUserId = userId;
    }

    public void setGetWeChatPrePayInfoAsyncTaskListener(GetWeChatPrePayInfoAsyncTaskListener getWeChatPrePayInfoAsyncTaskListener) {
        mGetWeChatPrePayInfoAsyncTaskListener = getWeChatPrePayInfoAsyncTaskListener;
    }

    @Override
    protected void onPreRun() {
        if (mGetWeChatPrePayInfoAsyncTaskListener != null) {
            mGetWeChatPrePayInfoAsyncTaskListener.onGetWeChatPrePayInfoStart(getTaskId());
        }
    }

    @Override
    protected WeChatPayController.WeChatPrePayInfo runInBackground(Void... params) {
        WeChatPayController.WeChatPrePayInfo prePayInfo = null;
        // Reset at the start of each run so the failure callback never reports a stale code.
        mErrorCode = 0;

        try {
            prePayInfo = mThinkPurchaseController.generateWeChatPrePayInfo(mOrderNumber, mAccount, mUserId);
        } catch (IOException e) {
            gDebug.e(e);
        } catch (ThinkAccountApiException e) {
            // Only the API exception supplies a code; it is stored rather than logged.
            mErrorCode = e.getErrorCode();
        }
        return prePayInfo;
    }

    @Override
    protected void onPostRun(WeChatPayController.WeChatPrePayInfo weChatPrePayInfo) {
        if (weChatPrePayInfo != null) {
            // The success and failure callbacks are named onGetWeChatPayPayInfo, not
            // onGetWeChatPrePayInfo as the start callback is.
            mGetWeChatPrePayInfoAsyncTaskListener.onGetWeChatPayPayInfoSuccess(mOrderNumber, weChatPrePayInfo);
        } else {
            // Example: an API exception carrying 400507 arrives here as 400507, while an
            // IOException arrives as 0.
            mGetWeChatPrePayInfoAsyncTaskListener.onGetWeChatPayPayInfoFailed(mErrorCode);
        }
    }

    public interface GetWeChatPrePayInfoAsyncTaskListener {
        void onGetWeChatPrePayInfoStart(String taskId);

        void onGetWeChatPayPayInfoSuccess(String orderNumber, WeChatPayController.WeChatPrePayInfo weChatPrePayInfo);

        void onGetWeChatPayPayInfoFailed(int errorCode);
    }
}
