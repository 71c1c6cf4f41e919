/*
 * Binds each about row to the item layout. The layout shows the name from a string resource, an
 * optional extra text, and a trailing back icon.
 */
package com.melbenex.feature.setting.about

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R

class AboutFunctionAdapter(
    data: List<AdapterItem>
): BaseQuickAdapter<AboutFunctionAdapter.AdapterItem, BaseViewHolder>(R.layout.item_about_function, data.toMutableList()) {

    data class AdapterItem(
        val nameResId: Int,
        val extra: String? = null,
        val clickAction: (() -> Unit)? = null
    )

    override fun convert(holder: BaseViewHolder, item: AdapterItem) {
        /**
         * The back icon is hidden whenever extra is non-empty. So a row with a value, such as the
         * version, shows no arrow, and a row with null extra shows one.
         */
        holder.setText(R.id.tv_about_function_item_name, item.nameResId)
            ?.setText(R.id.tv_about_function_item_extra, item.extra)
            ?.setGone(R.id.iv_about_function_item_back, item.extra.isNullOrEmpty().not())
    }

}
