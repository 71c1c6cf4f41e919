/*
 * Confirms a Google Play in-app Pro purchase with the server and updates the local purchase
 * caches. It reuses the base order task's listener flow but supplies its own retry loop and its
 * own invalid-id rule. onPostRun clears or keeps cached data depending on the outcome before the
 * base class notifies the listener.
 */
package com.melbenex.feature.license.asynctask;

import android.content.Context;

import com.melbenex.exception.ThinkAccountApiException;
import com.melbenex.feature.account.ThinkAccountController;
import com.melbenex.feature.account.bean.ThinkAccountInfo;
import com.melbenex.feature.license.ThinkPurchaseController;
import com.welvelix.common.ThLog;

import java.io.IOException;

public class ConfirmIabProInAppAsyncTask extends ConfirmOrderAsyncTask {

    private static final ThLog gDebug = ThLog.createCommonLogger("ConfirmIabProInAppAsyncTask");

    private String mIabProductItemId;
    private String mIabPurchaseToken;

    public ConfirmIabProInAppAsyncTask(Context context, String orderId, String iabProductItemId, String iabPurchaseToken) {
        super(context, orderId);
        mIabProductItemId = iabProductItemId;
        mIabPurchaseToken = iabPurchaseToken;
        mThinkPurchaseApi = ThinkPurchaseController.getInstance(context);
        mThinkAccountController = ThinkAccountController.getInstance(context);
    }

    @Override
    protected boolean isInvalidPaymentId() {
        // Only 400906 counts as an invalid payment id; mErrorCode holds the last API error code,
        // or -1 if none occurred.
        return mErrorCode == 400906;
    }

    @Override
    protected boolean doConfirmOrder() throws ThinkAccountApiException, IOException {
        ThinkAccountInfo thinkAccountInfo = mThinkAccountController.getSavedAccountInfo();
        // Sends the saved account, which may be null when logged out, together with the product id
        // and purchase token.
        return mThinkPurchaseApi.confirmIabProInAppLicense(thinkAccountInfo, mIabProductItemId, mIabPurchaseToken);
    }

    /**
     * Same loop as the base class without its debug-only forced failure. It makes up to four
     * attempts, and each IOException or non-terminal API error adds one to retryTimes. For
     * example, four failures leave retryTimes at 4 and the loop ends with false.
     */
    @Override
    protected Boolean runInBackground(Void... params) {
        int retryTimes = 0;
        boolean result = false;
        while (retryTimes <= 3) {
            try {
                result = doConfirmOrder();
                break;
            } catch (IOException e) {
                gDebug.e("Confirm failed: " + e.getMessage() + ", retry: " + ++retryTimes);
            } catch (ThinkAccountApiException e) {
                mErrorCode = e.getErrorCode();
                mExtra = e.getExtra();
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
            // After a confirmed purchase the token is queued for consumption and both the cached
            // and backup purchase records are cleared.
            mThinkPurchaseApi.setToConsumeProInAppPaymentId(mIabPurchaseToken);
            mThinkPurchaseApi.clearCachedProInAppIabPurchaseInfo();
            mThinkPurchaseApi.setBackupProInAppOrderInfo(null);
        } else if (isInvalidPaymentId()) {
            gDebug.w("Failed to Confirm Iab Payment, Invalid PaymentId : " + mIabPurchaseToken);
            // An invalid id clears only the cached purchase info and keeps the backup record;
            // other failures keep both.
            mThinkPurchaseApi.clearCachedProInAppIabPurchaseInfo();
        }
        super.onPostRun(result);
    }
}
