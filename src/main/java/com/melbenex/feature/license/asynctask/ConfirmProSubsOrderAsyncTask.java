/*
 * Confirms a Google Play Pro subscription purchase with the server, using the base order task's
 * retry loop and listener flow. Error codes 400906 and 400908 mark the payment id as rejected. On
 * success both the cached and backup subscription order records are cleared, while a rejected id
 * clears only the cached one.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.bean.ThinkAccountInfo;

import java.io.IOException;

public class ConfirmProSubsOrderAsyncTask extends ConfirmOrderAsyncTask {

    private String mSubscriptionItemId;
    private String mPaymentId;

    public ConfirmProSubsOrderAsyncTask(Context context, String orderId,
                                        String subscriptionItemId, String paymentId) {
        super(context, orderId);
        mSubscriptionItemId = subscriptionItemId;
        mPaymentId = paymentId;
    }

    @Override
    protected boolean isInvalidPaymentId() {
        // Either code stops retries in the base loop and makes shouldRetry false in the failure
        // result.
        return mErrorCode == 400906
                || mErrorCode == 400908;
    }

    @Override
    protected boolean doConfirmOrder() throws ThinkAccountApiException, IOException {
        ThinkAccountInfo thinkAccountInfo = mThinkAccountController.getSavedAccountInfo();
        // The saved account may be null when logged out and is passed on as it is.
        return mThinkPurchaseApi.confirmIabSubscriptionPurchase(thinkAccountInfo, mSubscriptionItemId, mPaymentId);
    }

    @Override
    protected void onPostRun(Boolean result) {
        if (result) {
            // clear subs cache info
            mThinkPurchaseApi.clearCachedPlayProSubsOrderInfo();
            // reset back up data
            mThinkPurchaseApi.setBackupPlayProSubsOrderInfo(null);
        } else if (isInvalidPaymentId()) {
            mThinkPurchaseApi.clearCachedPlayProSubsOrderInfo();
        }
        super.onPostRun(result);
    }
}
