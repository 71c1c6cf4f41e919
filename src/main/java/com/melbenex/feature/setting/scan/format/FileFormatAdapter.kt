package com.melbenex.feature.setting.scan.format

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R

/**
 * 文件格式的 [RecyclerView] 适配器
 * @param data [RecyclerView] 的数据源
 */
class FileFormatAdapter(data: List<AdapterItem>) :
    BaseQuickAdapter<FileFormatAdapter.AdapterItem, BaseViewHolder>(R.layout.item_file_format, data.toMutableList()) {

    /**
     * 文件格式子项
     * @param formatCategoryId 子项目的类型 ID
     * @param name 文件格式的名称，用于显示
     */
    data class AdapterItem(val formatCategoryId: String, val name: String)

    /**
     * Binds only the display name; formatCategoryId is not shown and is read back through getItem
     * in the dialog's click handler.
     */
    override fun convert(holder: BaseViewHolder, item: AdapterItem) {
        holder.setText(R.id.tv_file_format_name, item.name)
    }
}
