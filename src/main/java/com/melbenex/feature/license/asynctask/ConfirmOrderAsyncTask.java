/*
 * Base for tasks that confirm a payment with the server on a background thread, retrying transient
 * failures and reporting to a listener. Subclasses supply doConfirmOrder and isInvalidPaymentId.
 * runInBackground stores the last API error code and extra JSON in shared fields, which onPostRun
 * turns into a ConfirmResult. Subclasses that override onPostRun update their own caches and then
 * call up, so the listener is still notified.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.melbenex.feature.license.bean.ConfirmResult;
import com.welvelix.common.ThLog;
import com.welvelix.common.business.ManagedAsyncTask;
import com.welvelix.common.util.CustomLocaleUtils;

import java.io.IOException;

import org.json.JSONObject;

public abstract class ConfirmOrderAsyncTask extends ManagedAsyncTask<Void, Void, Boolean> {

    private static final ThLog gDebug = ThLog.createCommonLogger(
            ThLog.getDecryptedLogTag("2400010236151B281D0B012D26051E010C303E141D"));
    protected String mOrderId;
    /**
     * Stays -1 until an API error is caught; subclasses' isInvalidPaymentId reads it, and an
     * IOException does not change it.
     */
    protected int mErrorCode = -1;
    /**
     * Extra data from the last API error, read for email and is_oauth on failure; null when no API
     * error occurred.
     */
    protected JSONObject mExtra;

    private Context mAppContext;
    protected ThinkPurchaseController mThinkPurchaseApi;
    protected ThinkAccountController mThinkAccountController;
    private ConfirmOrderAsyncTaskListener mConfirmOrderAsyncTaskListener;

    public ConfirmOrderAsyncTask(Context context, String orderId) {
        mAppContext = context.getApplicationContext();
        mOrderId = orderId;
        mThinkPurchaseApi = ThinkPurchaseController.getInstance(context);
        mThinkAccountController = ThinkAccountController.getInstance(context);
    }

    public void setConfirmOrderAsyncTaskListener(ConfirmOrderAsyncTaskListener
                                                         confirmOrderAsyncTaskListener) {
        mConfirmOrderAsyncTaskListener = confirmOrderAsyncTaskListener;
    }

    @Override
    protected void onPreRun() {
        if (mConfirmOrderAsyncTaskListener != null) {
            mConfirmOrderAsyncTaskListener.onConfirmOrderStart(getTaskId());
        }
    }

    /**
     * Tells from mErrorCode whether the payment id was rejected, which both stops retrying and
     * marks the failure as not worth retrying.
     */
    protected abstract boolean isInvalidPaymentId();

    protected abstract boolean doConfirmOrder() throws ThinkAccountApiException, IOException;

    @Override
    protected Boolean runInBackground(Void... params) {
        int retryTimes = 0;
        boolean result = false;
        // Up to four attempts: retryTimes is bumped inside each failure log, so after the fourth
        // failure it reaches 4 and the loop exits with result false.
        while (retryTimes <= 3) {
            try {
                // With debug mode and the staging server on and a TW locale, every attempt waits
                // one second and throws an IOException, so the task ends in failure after about
                // four seconds.
                if (GlobalConfigController.INSTANCE.isDebugEnabled()
                        && GlobalConfigController.INSTANCE.isUseStagingServer()
                        && CustomLocaleUtils.getLocale().getCountry().toUpperCase().equals("TW")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        gDebug.e(e);
                    }

                    throw new IOException("For test");
                }
                result = doConfirmOrder();
                break;
            } catch (IOException e) {
                gDebug.e("Confirm failed: " + e.getMessage() + ", retry: " + ++retryTimes);
            } catch (ThinkAccountApiException e) {
                mErrorCode = e.getErrorCode();
                mExtra = e.getExtra();
                // A rejected payment id ends the loop at once, without further attempts.
                if (isInvalidPaymentId()) {
                    break;
                }
                gDebug.e("Confirm failed: " + e.getMessage() + ", retry: " + ++retryTimes);
            }
        }
        return result;
    }

    @Override
    protected void onPostRun(Boolean result) {
        if (result) {
            if (mConfirmOrderAsyncTaskListener != null) {
                mConfirmOrderAsyncTaskListener.onConfirmOrderSuccess();
            }
        } else {
            ConfirmResult confirmResult = new ConfirmResult();
            confirmResult.errorCode = mErrorCode;
            // shouldRetry is false only for a rejected payment id; network failures and other API
            // errors leave it true.
            confirmResult.shouldRetry = !isInvalidPaymentId();

            if (mExtra != null) {
                // optString gives an empty string when email is missing. isGoogleAuth is true
                // whenever is_oauth is present and not JSON null, regardless of its value.
                confirmResult.email = mExtra.optString("email");
                confirmResult.isGoogleAuth = !mExtra.isNull("is_oauth");
            }

            if (mConfirmOrderAsyncTaskListener != null) {
                mConfirmOrderAsyncTaskListener.onConfirmOrderFailed(confirmResult);
            }
        }
    }

    public interface ConfirmOrderAsyncTaskListener {
        void onConfirmOrderStart(String taskId);

        void onConfirmOrderSuccess();

        void onConfirmOrderFailed(ConfirmResult confirmResult);
    }
}
