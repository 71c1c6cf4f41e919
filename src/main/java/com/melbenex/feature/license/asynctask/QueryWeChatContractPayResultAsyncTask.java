/*
 * Queries the WeChat contract payment result for one order through ThinkPurchaseController and
 * reports it to a listener. runInBackground returns the controller's result, or null when either
 * exception is caught. onPostRun picks the result or error callback from that null check. No error
 * code or exception is kept, so the error callback carries no detail about the cause.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class QueryWeChatContractPayResultAsyncTask extends ManagedAsyncTask<Void, Void, WeChatPayController.WeChatContractPayResult> {
    private static final ThLog gDebug = ThLog.fromClass(QueryWeChatContractPayResultAsyncTask.class);

    private final ThinkPurchaseController mThinkPurchaseController;
    /**
     * Final and set once, so every callback refers to the order given at construction.
     */
    private final String mOrderNumber;
    private QueryWeChatContractPayResultAsyncTaskListener mQueryWeChatContractPayResultAsyncTaskListener;

    public QueryWeChatContractPayResultAsyncTask(Context context, String orderNumber) {
        mThinkPurchaseController = ThinkPurchaseController.getInstance(context);
        mOrderNumber = orderNumber;
    }

    public void setQueryWeChatContractPayResultAsyncTaskListener(QueryWeChatContractPayResultAsyncTaskListener queryWeChatContractPayResultAsyncTaskListener) {
        mQueryWeChatContractPayResultAsyncTaskListener = queryWeChatContractPayResultAsyncTaskListener;
    }

    @Override
    protected void onPreRun() {
        if (mQueryWeChatContractPayResultAsyncTaskListener != null) {
            mQueryWeChatContractPayResultAsyncTaskListener.onQueryWeChatContractPayStart(getTaskId());
        }
    }

    @Override
    protected WeChatPayController.WeChatContractPayResult runInBackground(Void... params) {
        // Stays null when the call fails, which onPostRun reports as an error.
        WeChatPayController.WeChatContractPayResult weChatContractPayResult = null;

        try {
            weChatContractPayResult = mThinkPurchaseController.queryWeChatContractPayResult(mOrderNumber);
        } catch (IOException | ThinkAccountApiException e) {
            gDebug.e(e);
        }

        return weChatContractPayResult;
    }

    @Override
    protected void onPostRun(WeChatPayController.WeChatContractPayResult weChatContractPayResult) {
        if (weChatContractPayResult != null) {
            // The order number is passed back with the result so the listener can match it to the
            // order it queried.
            mQueryWeChatContractPayResultAsyncTaskListener.onGetWeChatContractPayResult(mOrderNumber, weChatContractPayResult);
        } else {
            // A null result from the controller also ends here, and it cannot be told apart from a
            // thrown exception.
            mQueryWeChatContractPayResultAsyncTaskListener.onQueryWeChatContractPayError();
        }
    }

    public interface QueryWeChatContractPayResultAsyncTaskListener {
        void onQueryWeChatContractPayStart(String taskId);

        void onGetWeChatContractPayResult(String orderNumber, WeChatPayController.WeChatContractPayResult weChatContractPayResult);

        void onQueryWeChatContractPayError();
    }
}
