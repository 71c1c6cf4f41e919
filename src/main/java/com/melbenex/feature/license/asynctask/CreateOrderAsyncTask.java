/*
 * Creates an order through a subclass-supplied request and reports the result to a listener.
 * onPreRun announces the start with the task id, and runInBackground calls doCreateOrder and
 * reduces the result to its order id. onPostRun then chooses success or failure by whether that id
 * is empty. mErrorCode carries an account API error code from the background step to onPostRun.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;
import android.text.TextUtils;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.license.ThinkPurchaseApi;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;

import java.io.IOException;

/**
 * 创建订单的异步类。
 */
public abstract class CreateOrderAsyncTask extends ManagedAsyncTask<Void, Void, String> {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("241D0A052B0239150B0A161E140F090C3B052C0C"));

    protected ThinkAccountController mThinkAccountController;
    protected ThinkPurchaseController mThinkPurchaseApi;

    /**
     * Only forwarded to onCreateOrderSuccess, so set it with setIsLifeTime before the task runs.
     */
    protected boolean mIsLifeTime = false;
    private CreateOrderAsyncTaskListener mCreateOrderAsyncTaskListener;

    /**
     * Stays 0 when no account API error was caught, including when the failure was a network
     * IOException.
     */
    private int mErrorCode = 0;

    public CreateOrderAsyncTask(Context context) {
        mThinkAccountController = ThinkAccountController.getInstance(context);
        mThinkPurchaseApi = ThinkPurchaseController.getInstance(context);
    }

    public void setCreateOrderAsyncTaskListener(CreateOrderAsyncTaskListener createOrderAsyncTaskListener) {
        mCreateOrderAsyncTaskListener = createOrderAsyncTaskListener;
    }

    public void setIsLifeTime(boolean isLifetime) {
        mIsLifeTime = isLifetime;
    }

    @Override
    protected void onPreRun() {
        if (mCreateOrderAsyncTaskListener != null) {
            mCreateOrderAsyncTaskListener.onCreateOrderStart(getTaskId());
        }
    }

    @Override
    protected String runInBackground(Void... params) {
        // Reset on every run so a code from an earlier run cannot be read by this run's onPostRun.
        mErrorCode = 0;

        ThinkPurchaseApi.OrderInfo orderInfo = null;
        try {
            orderInfo = doCreateOrder();
        } catch (IOException e) {
            gDebug.e(e);
        } catch (ThinkAccountApiException e) {
            gDebug.e(e);
            mErrorCode = e.getErrorCode();
        }
        // A null OrderInfo gives a null id, which onPostRun treats as failure. This happens when
        // either exception is caught or when doCreateOrder returns null.
        return orderInfo != null ? orderInfo.orderId : null;
    }

    /**
     * Subclasses send the request; either exception they throw is caught in runInBackground and
     * becomes a failure.
     */
    protected abstract ThinkPurchaseApi.OrderInfo doCreateOrder() throws ThinkAccountApiException, IOException;

    @Override
    protected void onPostRun(String orderId) {
        // isEmpty treats both null and "" as failure, so an order returned with an empty id is
        // reported as failed.
        if (!TextUtils.isEmpty(orderId)) {
            mCreateOrderAsyncTaskListener.onCreateOrderSuccess(orderId, mIsLifeTime);
        } else {
            // Code 400507 only adds a log line; the listener still gets the same
            // onCreateOrderFailed with no code.
            if (mErrorCode == 400507) {
                gDebug.e("Order already purchased");
            }
            mCreateOrderAsyncTaskListener.onCreateOrderFailed();
        }
    }

    public interface CreateOrderAsyncTaskListener {
        void onCreateOrderStart(String taskId);

        void onCreateOrderSuccess(String orderId, boolean isLifetime);

        void onCreateOrderFailed();
    }
}
