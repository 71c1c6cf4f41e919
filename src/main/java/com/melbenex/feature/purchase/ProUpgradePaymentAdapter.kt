/*
 * Lists payment methods as icon-and-name rows with a selection marker for one row. Selection lives
 * both in mSelectedItemIndex and in each item's isSelected flag. updateSelectedItem clears the old
 * row, marks the new one and redraws both, without any callback.
 */
package com.melbenex.feature.purchase

import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R
import com.melbenex.constants.PaymentConstants

class ProUpgradePaymentAdapter(data: MutableList<AdapterItem>) : BaseQuickAdapter<ProUpgradePaymentAdapter.AdapterItem, BaseViewHolder>(R.layout.item_pro_upgrade_payment, data) {

    private var mSelectedItemIndex = -1

    override fun convert(helper: BaseViewHolder, item: AdapterItem) {
        helper.setImageResource(R.id.iv_pro_upgrade_payment_item_icon, item.iconResId)
                .setText(R.id.tv_pro_upgrade_payment_item_name, item.nameResId)
        val view = helper.getView<AppCompatImageView>(R.id.iv_pro_upgrade_payment_selected)
        view.isSelected = item.isSelected
    }

    /**
     * Returns false for an out-of-range index or the already-selected one; otherwise it moves the
     * selection and returns true. The starting -1 skips the clearing step.
     */
    fun updateSelectedItem(newSelectedItemIndex: Int): Boolean {
        if (newSelectedItemIndex in data.indices) {
            if (mSelectedItemIndex != newSelectedItemIndex) {
                if (mSelectedItemIndex >= 0 && mSelectedItemIndex < data.size) {
                    data[mSelectedItemIndex].isSelected = false
                    notifyItemChanged(mSelectedItemIndex)
                }
                data[newSelectedItemIndex].isSelected = true
                notifyItemChanged(newSelectedItemIndex)
                mSelectedItemIndex = newSelectedItemIndex
                return true
            }
        }
        return false
    }

    /**
     * paymentId is restricted by the PaymentIdDef annotation; the icon and name fields are
     * resource ids bound by convert.
     */
    data class AdapterItem(@param:PaymentConstants.PaymentIdDef val paymentId: String, val iconResId: Int, val nameResId: Int, var isSelected: Boolean)

}
