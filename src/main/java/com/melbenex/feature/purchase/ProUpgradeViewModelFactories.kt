/*
 * Each factory is a single constructor call that passes its arguments straight through. Two
 * differ: the Alipay controller comes from invoking a provider built for the activity, and the two
 * extension functions pass their receiver view model into the callback.
 */
package com.melbenex.feature.purchase

import androidx.fragment.app.FragmentActivity
import com.melbenex.feature.license.IabController
import com.melbenex.feature.license.bean.IabItemInfos
import com.melbenex.feature.purchase.payment.ali.AlipayController

/*
 * Factories ProUpgradeViewModel calls for its controller and callbacks; each returns the matching
 * class of this package.
 */

internal fun createAliPayController(activity: FragmentActivity): AlipayController =
    AliPayControllerProvider(activity)()

/**
 * Each callback is bound to the one orderId it is given, so every order needs its own callback.
 */
internal fun createAlipayCallback(
    viewModel: ProUpgradeViewModel,
    orderId: String
): AlipayController.AlipayCallback = AlipayPaymentCallback(viewModel, orderId)

/**
 * Takes no arguments, so the returned callback holds no reference to the view model or to any
 * order.
 */
internal fun createConsumeConfirmedProInAppPurchaseCallback(): IabController.QueryPurchaseCallback =
    ConsumeConfirmedProInAppPurchaseCallback()

/**
 * A missing promotion gives empty texts, as the in-house product list's optString does.
 */
internal fun createQueryMultipleIabProductsPriceCallback(
    callback: ProUpgradeViewModel.QuerySkuCallback,
    promotionText: String?,
    promotionTitle: String?,
    countDownLeftTime: Long,
    promotionImgUrl: String?,
    queryIabProductInfos: List<IabItemInfos.IabProductInfo>,
    viewModel: ProUpgradeViewModel,
    recommendedItemIndex: Int
): IabController.QueryMultipleIabProductsPriceCallback = QuerySkuPricesCallback(
    callback, promotionText.orEmpty(), promotionTitle.orEmpty(), countDownLeftTime,
    promotionImgUrl.orEmpty(), queryIabProductInfos, viewModel, recommendedItemIndex
)

/**
 * Each call builds a new CommonSkuCallback around this view model; the factory keeps no instance
 * between calls.
 */
internal fun ProUpgradeViewModel.createQuerySkuCallback(): ProUpgradeViewModel.QuerySkuCallback =
    CommonSkuCallback(this)

internal fun ProUpgradeViewModel.createQueryWeChatContractPaySkuCallback():
    ProUpgradeViewModel.QueryWeChatContractPaySkuCallback = WeChatContractSkuCallback(this)
