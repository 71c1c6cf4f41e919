/*
 * Stores the WeChat contract-pay SKU query result on the view model. It publishes the result only
 * when contract pay is enabled and WeChat pay is selected, the opposite of the condition in the
 * common SKU path.
 */
package com.melbenex.feature.purchase

import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.feature.license.bean.ThinkSkuData

internal class WeChatContractSkuCallback(private val viewModel: ProUpgradeViewModel) :
    ProUpgradeViewModel.QueryWeChatContractPaySkuCallback {
    override fun onQuerySkuFinished(skuData: ThinkSkuData?) {
        viewModel.mIsWeChatContractSkuLoaded = true
        viewModel.mWeChatContractSkuData = skuData
        if (RemoteConfigController.isEnableWechatContractPay() && viewModel.isWeChatPaySelected) {
            ProUpgradeViewModel.gDebug.d("queryContractSku enter")
            skuData?.let {
                viewModel._productSkuData.postValue(it)
            }
        }
    }

    override fun onQuerySkuFailed() {
        // A failure only clears the loaded flag; the cached data and the published value are kept.
        viewModel.mIsWeChatContractSkuLoaded = false
    }
}
