/*
 * Cancels a WeChat contract payment for one order on a background thread through
 * ThinkPurchaseController, and reports start, success or failure to an optional listener. The
 * listener must be set before the task runs to receive onCancelStart. The background result is a
 * status string that onPostRun maps to success only when it equals success, ignoring case.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

public class CancelWeChatContractPayAsyncTask extends ManagedAsyncTask<Void, Void, String> {

    private static final ThLog gDebug = ThLog.fromClass(CancelWeChatContractPayAsyncTask.class);

    private final ThinkPurchaseController mThinkPurchaseController;

    private final String mOrderNumber;
    private CancelWeChatContractPayListener mCancelWeChatContractPayListener;

    public CancelWeChatContractPayAsyncTask(Context context, String orderNumber) {
        mThinkPurchaseController = ThinkPurchaseController.getInstance(context);
        mOrderNumber = orderNumber;
    }

    public void setCancelWeChatContractPayListener(CancelWeChatContractPayListener cancelWeChatContractPayListener) {
        mCancelWeChatContractPayListener = cancelWeChatContractPayListener;
    }

    @Override
    protected void onPreRun() {
        if (mCancelWeChatContractPayListener != null) {
            mCancelWeChatContractPayListener.onCancelStart(getTaskId());
        }
    }

    @Override
    protected String runInBackground(Void... params) {
        try {
            // Passes through the server's status string; exceptions are logged and turned into
            // failure, so they never reach the caller.
            return mThinkPurchaseController.cancelWeChatContractPay(mOrderNumber);
        } catch (IOException | ThinkAccountApiException e) {
            gDebug.e(e);
            return "failure";
        }
    }

    @Override
    protected void onPostRun(String result) {
        // Without a listener the result is dropped; the cancellation request has already run.
        if (mCancelWeChatContractPayListener == null) {
            return;
        }
        // The literal comes first, so a null result from the controller goes to onCancelFailure
        // instead of throwing.
        if ("success".equalsIgnoreCase(result)) {
            mCancelWeChatContractPayListener.onCancelSuccess();
        } else {
            mCancelWeChatContractPayListener.onCancelFailure();
        }
    }

    public interface CancelWeChatContractPayListener {
        void onCancelStart(String taskId);
        void onCancelSuccess();
        void onCancelFailure();
    }

}
