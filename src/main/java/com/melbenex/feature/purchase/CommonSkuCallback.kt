/*
 * Receives the results of the common SKU query and writes them into ProUpgradeViewModel. Loaded
 * data is always cached, but it is published only when WeChat contract pay is disabled or not
 * selected. This keeps it from overriding the contract SKUs, which are posted to the same
 * LiveData.
 */
package com.melbenex.feature.purchase

import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.feature.license.IabController
import com.melbenex.feature.license.bean.ThinkSkuData

internal class CommonSkuCallback(private val viewModel: ProUpgradeViewModel) :
    ProUpgradeViewModel.QuerySkuCallback {

    override fun onQuerySkuFinished(skuData: ThinkSkuData?) {
        viewModel.mIsSkuLoaded = true
        viewModel.mCommonSkuData = skuData
        // Only publish the common sku data when WeChat contract pay is not the active option
        if (!RemoteConfigController.isEnableWechatContractPay() || !viewModel.isWeChatPaySelected) {
            ProUpgradeViewModel.gDebug.d("queryCommonSku enter")
            // A null result is reported as PLAY_SERVICE_UNAVAILABLE instead of publishing empty
            // SKU data.
            skuData?.let { viewModel._productSkuData.postValue(it) } ?: run {
                viewModel._purchaseStatus.postValue(ProUpgradeViewModel.PurchaseStatus.PLAY_SERVICE_UNAVAILABLE)
            }
        }
    }

    /**
     * Callback when sku info query failed
     */
    override fun onQueryFailed(error: IabController.BillingError?) {
        viewModel.selectedProductSku = null
        viewModel.mIsSkuLoaded = false
        // The selection has already been cleared; only ServiceUnavailable maps to
        // PLAY_SERVICE_UNAVAILABLE, and any other or null error maps to
        // BILLING_SERVICE_UNAVAILABLE.
        if (error == IabController.BillingError.ServiceUnavailable) {
            viewModel._purchaseStatus.postValue(ProUpgradeViewModel.PurchaseStatus.PLAY_SERVICE_UNAVAILABLE)
        } else {
            viewModel._purchaseStatus.postValue(ProUpgradeViewModel.PurchaseStatus.BILLING_SERVICE_UNAVAILABLE)
        }
    }
}
