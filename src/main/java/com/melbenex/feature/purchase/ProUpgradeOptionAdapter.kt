/*
 * Binds purchasable SKU options into a list where one row can be selected. convert fills each row
 * from its SKU: a discount badge, then either a free-trial label for Play subscriptions that offer
 * a trial, or a subscription-period or lifetime name with a price whose currency prefix is drawn
 * smaller, plus a struck-through original price when discounted. Selection is held both in
 * mSelectedItemIndex and in each item's isSelected flag. updateSelectedItem keeps the two in step,
 * redraws the old and new rows and reports the new choice through the callback, and
 * isSelectedItemContract reads the same index.
 */
package com.melbenex.feature.purchase

import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import androidx.appcompat.widget.AppCompatTextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R
import com.melbenex.data.bean.BillingPeriod
import com.melbenex.data.bean.ThinkSku
import com.melbenex.util.CommonUtils
import com.melbenex.util.ScreenUtils
import com.welvelix.common.ThLog

class ProUpgradeOptionAdapter(data: MutableList<AdapterItem>, private val mCallback: ProUpgradeOptionCallback) : BaseQuickAdapter<ProUpgradeOptionAdapter.AdapterItem, BaseViewHolder>(R.layout.item_pro_upgrade_option, data) {

    /**
     * Position in data of the selected row, or -1 before anything is selected; only
     * updateSelectedItem assigns it.
     */
    private var mSelectedItemIndex = -1

    override fun convert(helper: BaseViewHolder, item: AdapterItem) {
        val thinkSku = item.thinkSku
        // The badge shows only for discounted SKUs; the free-trial branch below hides it again
        // even when a discount exists.
        if (thinkSku.hasPriceDiscount()) {
            helper.setVisible(R.id.tv_pro_upgrade_option_item_discount, true).setText(R.id.tv_pro_upgrade_option_item_discount, getDiscountDescription(thinkSku.discountPercent))
        } else {
            helper.setGone(R.id.tv_pro_upgrade_option_item_discount, true)
        }
        // A trial replaces the whole price block: the price view shows the trial text with the
        // trial day count, and the name, original price and badge are hidden.
        if (thinkSku.skuType == ThinkSku.SkuType.PlayProSubs && thinkSku.isSupportFreeTrial) {
            helper.setText(R.id.tv_pro_upgrade_option_item_price, context.getString(R.string.subs_free_trial, thinkSku.freeTrialDays))
                    .setGone(R.id.tv_pro_upgrade_option_item_name, true)
                    .setGone(R.id.tv_pro_upgrade_option_item_original_price, true)
                    .setGone(R.id.tv_pro_upgrade_option_item_discount, true)
        } else {
            val name: String
            // Both subscription types get a period-based name; every other SKU type is named as
            // lifetime.
            name = if (thinkSku.skuType == ThinkSku.SkuType.PlayProSubs || thinkSku.skuType == ThinkSku.SkuType.InhouseProSubs) {
                var periodName = ""
                val billingPeriod = thinkSku.billingPeriod
                if (billingPeriod != null) {
                    periodName = getPricePeriodName(billingPeriod)
                } else {
                    // With no billing period the name is still formatted, just with an empty
                    // period text.
                    gDebug.e("null billing period")
                }
                context.getString(R.string.pro_subs_full_name, periodName)
            } else {
                context.getString(R.string.pro_lifetime_full_name)
            }
            helper.setText(R.id.tv_pro_upgrade_option_item_name, name)
            val priceInfo = thinkSku.priceInfo
            if (priceInfo != null) {
                val tempCurrencyCode = priceInfo.currencyCode
                helper.setText(R.id.tv_pro_upgrade_option_item_price, getPriceSpanText(tempCurrencyCode, priceInfo.priceValue))
                val originalPriceTextView = helper.getView<AppCompatTextView>(R.id.tv_pro_upgrade_option_item_original_price)
                // OR-ing keeps the view's other paint flags while adding the strike-through on
                // every bind.
                originalPriceTextView.paintFlags = originalPriceTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                if (thinkSku.hasPriceDiscount()) {
                    val originalPrice = CommonUtils.getOriginalPrice(priceInfo.priceValue, thinkSku.discountPercent)
                    // A non-positive computed original price leaves the original-price text as it
                    // was.
                    if (originalPrice > 0) {
                        val originalPriceText = CommonUtils.getPriceText(priceInfo.currencyCode, originalPrice)
                        helper.setText(R.id.tv_pro_upgrade_option_item_original_price, originalPriceText)
                    }
                }
            } else {
                // Without price info the row shows only its name.
                helper.setGone(R.id.tv_pro_upgrade_option_item_price, true)
            }
        }
        // Copies the item's flag onto the row so selection styling follows the data whenever a row
        // is rebound.
        helper.itemView.isSelected = item.isSelected
    }

    /**
     * Returns false for an out-of-range index, or for the current index unless forceUpdate is set;
     * forcing re-marks the row and fires the callback again. Example: with row 0 selected, calling
     * with 2 clears and redraws row 0, marks and redraws row 2, stores 2, calls onSelectItem with
     * row 2's item and returns true.
     */
    fun updateSelectedItem(newSelectedItemIndex: Int, forceUpdate: Boolean = false): Boolean {
        if (newSelectedItemIndex in data.indices) {
            if (forceUpdate || mSelectedItemIndex != newSelectedItemIndex) {
                // Skips clearing when nothing was selected yet (-1) or the old index is past the
                // current list end.
                if (mSelectedItemIndex >= 0 && mSelectedItemIndex < data.size) {
                    data[mSelectedItemIndex].isSelected = false
                    notifyItemChanged(mSelectedItemIndex)
                }
                val selectedAdapterItem = data[newSelectedItemIndex]
                selectedAdapterItem.isSelected = true
                notifyItemChanged(newSelectedItemIndex)
                mSelectedItemIndex = newSelectedItemIndex
                mCallback.onSelectItem(selectedAdapterItem)
                return true
            }
        }
        return false
    }

    /**
     * False when no valid row is selected; otherwise true only if the selected SKU has a billing
     * period.
     */
    val isSelectedItemContract: Boolean
        get() = mSelectedItemIndex in data.indices && data[mSelectedItemIndex].thinkSku.billingPeriod != null

    /**
     * periodValue is used as the plural quantity for whichever unit the cycle type picks; for
     * example, a YEAR cycle with value 1 formats year_number for quantity 1.
     */
    private fun getPricePeriodName(pricePeriod: BillingPeriod): String {
        val resources = context.resources
        val numberOfMonths = pricePeriod.periodValue
        return when {
            pricePeriod.billingPeriodCycleType == BillingPeriod.BillingPeriodCycleType.YEAR -> {
                resources.getQuantityString(R.plurals.year_number, numberOfMonths, numberOfMonths)
            }
            pricePeriod.billingPeriodCycleType == BillingPeriod.BillingPeriodCycleType.MONTH -> {
                resources.getQuantityString(R.plurals.month_number, numberOfMonths, numberOfMonths)
            }
            pricePeriod.billingPeriodCycleType == BillingPeriod.BillingPeriodCycleType.WEEK -> {
                resources.getQuantityString(R.plurals.week_number, numberOfMonths, numberOfMonths)
            }
            else -> {
                // assume it's day
                resources.getQuantityString(R.plurals.day_number, numberOfMonths, numberOfMonths)
            }
        }
    }

    /**
     * The price text's first part is the prefix and must be non-null, or !! throws; only that
     * prefix is drawn at 10sp, and the remainder keeps the view's own size.
     */
    private fun getPriceSpanText(currencyCode: String, priceValue: Double): SpannableString {
        val priceTextInfo = CommonUtils.getPriceTextInfo(currencyCode, priceValue)
        val prefix = priceTextInfo.first!!
        val pricePostfix = priceTextInfo.second
        val priceText = SpannableString("$prefix$pricePostfix")
        val sizeSpan = AbsoluteSizeSpan(ScreenUtils.getPxFromSp(context.resources, 10.0f).toInt())
        priceText.setSpan(sizeSpan, 0, prefix.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        return priceText
    }

    /**
     * Scales the discount by 10 and truncates to pick a digit string: 0.3 gives 3 and
     * chinese_three, and 0.25 gives 2. Any result outside 1 to 9, such as 0.05 giving 0, falls
     * back to chinese_ten.
     */
    private fun getDiscountDescription(discountPercent: Double): String {
        val rate = (discountPercent * 10).toInt()
        val chinese: String
        when (rate) {
            1 -> chinese = context.getString(R.string.chinese_one)
            2 -> chinese = context.getString(R.string.chinese_two)
            3 -> chinese = context.getString(R.string.chinese_three)
            4 -> chinese = context.getString(R.string.chinese_four)
            5 -> chinese = context.getString(R.string.chinese_five)
            6 -> chinese = context.getString(R.string.chinese_six)
            7 -> chinese = context.getString(R.string.chinese_seven)
            8 -> chinese = context.getString(R.string.chinese_eight)
            9 -> chinese = context.getString(R.string.chinese_nine)
            else -> {
                chinese = context.getString(R.string.chinese_ten)
            }
        }
        return context.getString(R.string.fill_limit_time_discount, chinese)
    }

    /**
     * isSelected is mutable so the adapter can flip it in place; updateSelectedItem is what keeps
     * it consistent with the stored index.
     */
    data class AdapterItem(val thinkSku: ThinkSku, var isSelected: Boolean = false)
    /**
     * Called from updateSelectedItem only after the flags and index are already updated.
     */
    fun interface ProUpgradeOptionCallback {
        fun onSelectItem(adapterItem: AdapterItem)
    }

    companion object {
        private val gDebug = ThLog.fromClass(ProUpgradeOptionAdapter::class.java)
    }

}
