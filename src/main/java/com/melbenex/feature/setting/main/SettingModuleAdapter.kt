/*
 * Binds each setting row's icon and label from an AdapterItem onto the item_setting_module layout;
 * the item also carries a click lambda, which the activity runs and this adapter never calls.
 */
package com.melbenex.feature.setting.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R

class SettingModuleAdapter(data: MutableList<AdapterItem>) : BaseQuickAdapter<SettingModuleAdapter.AdapterItem, BaseViewHolder>(R.layout.item_setting_module, data) {
    override fun convert(holder: BaseViewHolder, item: AdapterItem) {
        holder.setImageResource(R.id.iv_setting_module_item_icon, item.iconResId)
            .setText(R.id.tv_setting_module_item_name, item.nameResId)
    }

    /**
     * Both ids go straight to the view holder in convert.
     */
    data class AdapterItem constructor(
        @DrawableRes val iconResId: Int,
        @StringRes val nameResId: Int,
        val clickAction: () -> Unit
    )
}
