/*
 * Queries the WeChat payment result for one order through ThinkPurchaseController and reports it
 * to a listener. onPreRun announces the start, and runInBackground calls queryWeChatPayResult and
 * turns any caught exception into a null result. onPostRun calls onGetWeChatPayResult for a
 * non-null result, otherwise onQueryWeChatPayError. The task keeps no error code, so the listener
 * learns only whether the query succeeded.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class QueryWeChatPayResultAsyncTask extends ManagedAsyncTask<Void, Void, WeChatPayController.WeChatPayResult> {
    private static final ThLog gDebug = ThLog.fromClass(QueryWeChatPayResultAsyncTask.class);

    private ThinkPurchaseController mThinkPurchaseController;

    private String mOrderNumber;

    /**
     * Holds the QueryWeChatPayResultAsyncTaskListener set by
     * setQueryWeChatPayResultAsyncTaskListener.
     */
    private QueryWeChatPayResultAsyncTaskListener mGetWeChatPrePayInfoAsyncTaskListener;

    public QueryWeChatPayResultAsyncTask(Context appContext, String orderNumber) {
        mThinkPurchaseController = ThinkPurchaseController.getInstance(appContext);
        mOrderNumber = orderNumber;
    }

    public void setQueryWeChatPayResultAsyncTaskListener(QueryWeChatPayResultAsyncTaskListener getWeChatPrePayInfoAsyncTaskListener) {
        this.mGetWeChatPrePayInfoAsyncTaskListener = getWeChatPrePayInfoAsyncTaskListener;
    }

    @Override
    protected void onPreRun() {
        if (mGetWeChatPrePayInfoAsyncTaskListener != null) {
            mGetWeChatPrePayInfoAsyncTaskListener.onQueryWeChatPayStart(getTaskId());
        }
    }

    @Override
    protected WeChatPayController.WeChatPayResult runInBackground(Void... params) {
        WeChatPayController.WeChatPayResult payResult = null;

        try {
            // Either exception leaves payResult null after being logged, and onPostRun reports
            // that as an error.
            payResult = mThinkPurchaseController.queryWeChatPayResult(mOrderNumber);
        } catch (IOException e) {
            gDebug.e(e);
        } catch (ThinkAccountApiException e) {
            gDebug.e(e);
        }
        return payResult;
    }

    @Override
    protected void onPostRun(WeChatPayController.WeChatPayResult weChatPayResult) {
        if (weChatPayResult != null) {
            // The order number from the constructor is echoed back with the result.
            this.mGetWeChatPrePayInfoAsyncTaskListener.onGetWeChatPayResult(mOrderNumber, weChatPayResult);
        } else {
            this.mGetWeChatPrePayInfoAsyncTaskListener.onQueryWeChatPayError();
        }
    }

    public interface QueryWeChatPayResultAsyncTaskListener {
        void onQueryWeChatPayStart(String taskId);

        void onGetWeChatPayResult(String orderNumber, WeChatPayController.WeChatPayResult weChatPayResult);

        void onQueryWeChatPayError();
    }
}
