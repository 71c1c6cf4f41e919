/*
 * Builds a ThinkSkuData from the queried IAB product definitions and their fetched prices, then
 * hands it to a QuerySkuCallback. Promotion fields are filled first, so every path delivers them
 * even when prices are missing. Each product becomes a subscription or in-app ThinkSku in the same
 * order as the input list, and recommendedItemIndex points into that list. Only after delivering a
 * full list may it trigger an early purchase query on the view model.
 */
package com.melbenex.feature.purchase

import com.melbenex.data.bean.ThinkSku
import com.melbenex.feature.license.IabController
import com.melbenex.feature.license.bean.IabItemInfos
import com.melbenex.feature.license.bean.ThinkSkuData
import com.melbenex.feature.license.licensemanager.bean.LicenseType

internal class QuerySkuPricesCallback(
    private val callback: ProUpgradeViewModel.QuerySkuCallback,
    private val promotionText: String,
    private val promotionTitle: String,
    private val countDownLeftTime: Long,
    private val promotionImgUrl: String,
    private val queryIabProductInfos: List<IabItemInfos.IabProductInfo>,
    private val viewModel: ProUpgradeViewModel,
    private val recommendedItemIndex: Int
) : IabController.QueryMultipleIabProductsPriceCallback {

    override fun onQueryPricesFinished(pricInfoMap: Map<String, ThinkSku.PriceInfo>?) {
        val skuData = ThinkSkuData()
        skuData.promotionText = promotionText
        skuData.promotionTitle = promotionTitle
        skuData.countDownLeftTime = countDownLeftTime
        skuData.promotionImgUrl = promotionImgUrl
        // With a null or empty map the callback gets promotion-only data with no sku list, and the
        // purchase query below is skipped.
        if (pricInfoMap == null || pricInfoMap.isEmpty()) {
            callback.onQuerySkuFinished(skuData)
            return
        }
        // Build thinkSkuList using the queried sku info
        val thinkSkuList = queryIabProductInfos.map {
            val skuId = it.iabProductItemId
            // Because map is inline, this return exits onQueryPricesFinished itself: a single
            // missing price aborts the whole list and delivers promotion-only data.
            val priceInfo = pricInfoMap[skuId] ?: run {
                ProUpgradeViewModel.gDebug.e("Price info is not fetched, sku id: ${it.iabProductItemId}")
                callback.onQuerySkuFinished(skuData)
                return
            }

            when (it) {
                is IabItemInfos.SubsProductInfo -> {
                    ThinkSku(
                        ThinkSku.SkuType.PlayProSubs,
                        priceInfo,
                        skuId
                    ).apply {
                        this.billingPeriod = it.subscriptionPeriod
                        this.setSupportFreeTrial(it.supportFreeTrial)
                        this.freeTrialDays = it.freeTrialDays
                        // The view model's helper receives this sku itself, so the billing period
                        // and trial fields are set before support for an introductory offer is
                        // decided.
                        this.setSupportIntroductory(
                            viewModel.mIntroductoryHelper.supportIntroductory(
                                this
                            )
                        )
                    }
                }
                else -> {
                    ThinkSku(
                        ThinkSku.SkuType.PlayProInApp,
                        priceInfo,
                        skuId
                    )
                }
            }.apply {
                // Tiny values count as no discount: 0.0005 leaves the sku's default, while 0.2 is
                // copied.
                if (it.discountPercent > 0.001) {
                    this.discountPercent = it.discountPercent
                }
            }
        }
        skuData.skuList = thinkSkuList
        // recommendedItemIndex is passed on as given and is not checked against the list size.
        skuData.recommendSkuIndex = recommendedItemIndex
        callback.onQuerySkuFinished(skuData)

        val cachedLicenseInfo = viewModel.mThinkLicenseController.cachedLicenseInfo
        // A Pro license type in the cached license, or a cached in-app purchase, skips the query;
        // it runs only after the callback has been served.
        if ((cachedLicenseInfo == null || !LicenseType.isProLicenseType(cachedLicenseInfo.licenseType))
            && viewModel.mThinkPurchaseController.cachedProInAppIabPurchaseInfo == null
        ) {
            // Not pro yet and no cached in-app purchase: query iab purchases in advance
            viewModel.queryIabPurchases()
        }
    }

    override fun onQueryError(error: IabController.BillingError) {
        // Billing errors are forwarded unchanged, and no sku data is built.
        callback.onQueryFailed(error)
    }

}
