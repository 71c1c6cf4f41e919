/*
 * Requests WeChat pre-entrust info for one order through ThinkPurchaseController and reports the
 * outcome to a listener. The order number, account and user id are fixed at construction and
 * passed unchanged to generateWeChatPreEnTrustInfo in runInBackground. onPostRun reports success
 * with the order number and info, or reports failure with mErrorCode. That field is the state
 * shared between the two steps.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class GetWeChatPreEnTrustInfoAsyncTask extends ManagedAsyncTask<Void, Void, WeChatPayController.WeChatPreEnTrustInfo> {
    private static final ThLog gDebug = ThLog.fromClass(GetWeChatPreEnTrustInfoAsyncTask.class);

    private ThinkPurchaseController mThinkPurchaseController;

    private String mOrderNumber;
    private String mAccount;
    private String mUserId;

    private GetWeChatPreEnTrustInfoAsyncTaskListener mGetWeChatPreEnTrustInfoAsyncTaskListener;

    /**
     * Zero on the failure callback means no server error code was captured, for example after a
     * network IOException.
     */
    private int mErrorCode = 0;

    public GetWeChatPreEnTrustInfoAsyncTask(Context appContext, String orderNumber, String account, String userId) {
        mThinkPurchaseController = ThinkPurchaseController.getInstance(appContext);
        mOrderNumber = orderNumber;
        mAccount = account;
        mUserId = userId;
    }

    public void setGetWeChatPreEnTrustInfoAsyncTaskListener(GetWeChatPreEnTrustInfoAsyncTaskListener getWeChatPreEnTrustInfoAsyncTaskListener) {
        mGetWeChatPreEnTrustInfoAsyncTaskListener = getWeChatPreEnTrustInfoAsyncTaskListener;
    }

    @Override
    protected void onPreRun() {
        if (mGetWeChatPreEnTrustInfoAsyncTaskListener != null) {
            mGetWeChatPreEnTrustInfoAsyncTaskListener.onGetWeChatPreEnTrustInfoStart(getTaskId());
        }
    }

    @Override
    protected WeChatPayController.WeChatPreEnTrustInfo runInBackground(Void... params) {
        WeChatPayController.WeChatPreEnTrustInfo preEnTrustInfo = null;
        // Cleared per run so a failure only reports the code from this run.
        mErrorCode = 0;

        try {
            preEnTrustInfo = mThinkPurchaseController.generateWeChatPreEnTrustInfo(mOrderNumber, mAccount, mUserId);
        } catch (IOException e) {
            gDebug.e(e);
        } catch (ThinkAccountApiException e) {
            // This branch does not log, unlike the IOException branch; the code reaches the
            // listener instead.
            mErrorCode = e.getErrorCode();
        }
        return preEnTrustInfo;
    }

    @Override
    protected void onPostRun(WeChatPayController.WeChatPreEnTrustInfo weChatPreEnTrustInfo) {
        if (weChatPreEnTrustInfo != null) {
            // mOrderNumber is echoed back so a listener serving several tasks can match the info
            // to its order.
            mGetWeChatPreEnTrustInfoAsyncTaskListener.onGetWeChatPreEnTrustInfoSuccess(mOrderNumber, weChatPreEnTrustInfo);
        } else {
            // Example: a ThinkAccountApiException with code 400507 gives
            // onGetWeChatPreEnTrustInfoFailed(400507). An IOException, or a null result from the
            // controller, gives onGetWeChatPreEnTrustInfoFailed(0).
            mGetWeChatPreEnTrustInfoAsyncTaskListener.onGetWeChatPreEnTrustInfoFailed(mErrorCode);
        }
    }

    public interface GetWeChatPreEnTrustInfoAsyncTaskListener {
        void onGetWeChatPreEnTrustInfoStart(String taskId);

        void onGetWeChatPreEnTrustInfoSuccess(String orderNumber, WeChatPayController.WeChatPreEnTrustInfo weChatPreEnTrustInfo);

        void onGetWeChatPreEnTrustInfoFailed(int errorCode);
    }
}
