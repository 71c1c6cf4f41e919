/*
 * Turns Alipay results into ProUpgradeViewModel state, analytics events and order confirmation.
 * When the order info is not empty, it marks the payment successful, records the purchase and
 * caches the order info through the purchase controller. It then either asks the user to log in or
 * starts an asynchronous task that confirms the order, using the listener held by the view model.
 * Empty order info and failure codes both end as a Failure status with a message for the user. The
 * callback writes straight into the view model's mutable fields, so it shares that state with the
 * other callbacks that use them.
 */
package com.melbenex.feature.purchase

import android.text.TextUtils
import com.melbenex.R
import com.melbenex.feature.license.ThinkPurchaseApi
import com.melbenex.feature.purchase.payment.ali.AlipayController
import com.melbenex.util.AsyncTaskHighPriority
import com.welvelix.common.track.EasyTracker
import com.welvelix.common.track.constants.ThTrackPaymentInfo
import com.welvelix.common.track.constants.ThTrackPaymentType

internal class AlipayPaymentCallback(
    private val viewModel: ProUpgradeViewModel,
    private val orderId: String
) :
    AlipayController.AlipayCallback {

    override fun onAlipaySucceeded(payOrderInfo: String?) {
        // TextUtils.isEmpty treats null and "" alike, so both go to the failure branch below.
        if (!TextUtils.isEmpty(payOrderInfo)) {
            EasyTracker.getInstance().sendEvent(
                "alipay_pay_result",
                EasyTracker.EventParamBuilder().add(
                    "result",
                    "success"
                ).build()
            )
            EasyTracker.getInstance().sendEvent(
                "pro_pay_result",
                EasyTracker.EventParamBuilder().add(
                    "result",
                    "success"
                ).build()
            )

            viewModel._paymentStatus.value = ProUpgradeViewModel.PaymentStatus.Success
            // Revenue tracking needs a selected SKU for its currency and amount; without one the
            // purchase is still processed, just not reported with a price.
            if (viewModel.selectedProductSku != null) {
                val priceInfo = viewModel.selectedProductSku!!.priceInfo
                EasyTracker.getInstance().trackPurchase(
                    ThTrackPaymentInfo.Builder()
                        .transactionId(orderId)
                        .paymentType(ThTrackPaymentType.Alipay.getName())
                        .currencyCode(priceInfo.currencyCode)
                        .currencyAmount(priceInfo.priceValue)
                        .build()
                )
            }
            // The order info is stored as a backup and cached under orderId with the Alipay method
            // before the login check, so these steps run even when the user must log in first.
            viewModel.mThinkPurchaseController.setBackupInhouseProSubsOrderInfo(payOrderInfo)
            viewModel.mThinkPurchaseController.cacheInhouseProSubsOrderInfo(
                orderId,
                payOrderInfo,
                ThinkPurchaseApi.PaymentMethod.Alipay
            )
            // The tracked flag is cleared just before the asynchronous tracking call; the !!
            // cannot throw because this branch already excluded null.
            viewModel.mThinkPurchaseController.setIsUserPurchaseTracked(false)
            viewModel.mThinkPurchaseController.trackUserPurchaseAsync(
                ThinkPurchaseApi.PaymentMethod.Alipay,
                orderId,
                payOrderInfo!!
            )

            // Without a logged-in account, confirmation is skipped and the view model is told
            // login is required; the payment status has already been set to Success by then.
            if (!viewModel.mThinkAccountController.isAccountLoggedIn()) {
                viewModel._purchaseStatus.setValue(ProUpgradeViewModel.PurchaseStatus.LOGIN_REQUIREMENT)
                return
            }
            // Execute confirm inhouse paid Pro AsyncTask
            viewModel.mConfirmInhouseProPayOrderAsyncTask =
                ProUpgradeViewModel.ConfirmInhouseProPayOrderAsyncTask(
                    viewModel.context, orderId, payOrderInfo,
                    ProUpgradeViewModel.InhouseProPayMethod.AliPay
                )
            if (viewModel.mConfirmInhouseProPayOrderAsyncTask != null) {
                viewModel.mConfirmInhouseProPayOrderAsyncTask!!.setConfirmOrderAsyncTaskListener(
                    viewModel.mConfirmInhouseProPayOrderAsyncTaskListener
                )
            }
            // The listener is attached before execution so the task's result can reach the view
            // model.
            AsyncTaskHighPriority.executeParallel(
                viewModel.mConfirmInhouseProPayOrderAsyncTask
            )
        } else {
            // process onAlipaySucceeded() with invalid payment info
            EasyTracker.getInstance().sendEvent(
                "alipay_pay_result",
                EasyTracker.EventParamBuilder()
                    .add("result", "failure")
                    .add(
                        "reason",
                        "invalid_pay_info"
                    ).build()
            )
            EasyTracker.getInstance().sendEvent(
                "pro_pay_result",
                EasyTracker.EventParamBuilder()
                    .add("result", "failure")
                    .build()
            )
            val errorMsg = viewModel.context.getString(R.string.pay_failed)
            // Payment status becomes Failure with the generic failed message and no error code.
            viewModel._paymentStatus.value = ProUpgradeViewModel.PaymentStatus.Failure(errorMsg)
        }
    }

    override fun onAlipayFailed(errorCode: String) {
        EasyTracker.getInstance().sendEvent(
            "alipay_pay_result",
            EasyTracker.EventParamBuilder()
                .add("result", "failure")
                .add("reason", errorCode).build()
        )
        val errorMsg: String
        val reason: String
        // The code treats "6001" as a user cancellation: "6001" gives the cancelled message and
        // reason "cancel", while "4000" gives the failed message followed by " (4000)" and reason
        // "error".
        if ("6001" == errorCode) {
            errorMsg = viewModel.context.getString(R.string.pay_cancelled)
            reason = "cancel"
        } else {
            errorMsg = viewModel.context.getString(R.string.pay_failed) + " (" + errorCode + ")"
            reason = "error"
        }
        EasyTracker.getInstance().sendEvent(
            "pro_pay_result",
            EasyTracker.EventParamBuilder()
                .add("result", "failure")
                .add("reason", reason).build()
        )
        viewModel._paymentStatus.value = ProUpgradeViewModel.PaymentStatus.Failure(errorMsg)
    }

}
