/*
 * Binds each file category entry to one row by setting that row's icon and name from resource ids;
 * the constructor copies the given list into a new mutable one, so later changes to the caller's
 * list do not reach the adapter.
 */
package com.melbenex.feature.main

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants

class MainFileCategoryAdapter(data: List<AdapterItem>) :
    BaseQuickAdapter<MainFileCategoryAdapter.AdapterItem, BaseViewHolder>(R.layout.item_main_file_category, data.toMutableList()) {

    override fun convert(holder: BaseViewHolder, item: AdapterItem) {
        holder.setImageResource(R.id.iv_main_file_category_item_icon, item.iconResId)
            .setText(R.id.tv_main_file_category_item_name, item.nameResId)
    }

    /**
     * One category entry; only the two resource ids are rendered, while id is kept for callers and
     * limited by the category id annotation.
     */
    data class AdapterItem(
        @RecoveryFileConstants.ScanFileCategoryIdDef
        val id: Int,
        val iconResId: Int,
        val nameResId: Int,
    )
}
