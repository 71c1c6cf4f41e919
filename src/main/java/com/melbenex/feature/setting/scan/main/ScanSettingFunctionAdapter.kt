/*
 * Binds a flat list of scan-setting rows of four kinds (header, switch, size editor, format
 * choice) into a RecyclerView, choosing each row's layout from the item's itemType. Every row
 * except the header carries a fileCategoryId. A user toggle on a switch, or an outside call to
 * updateFileSize or updateFileFormat, changes the matching item in place and then reports that
 * category through the callback. Switch toggles also write straight to ScanConfigController for
 * two categories.
 */
package com.melbenex.feature.setting.scan.main

import androidx.appcompat.widget.SwitchCompat
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.local.sp.ScanConfigController

/**
 * 扫描设置功能选项适配器
 */
class ScanSettingFunctionAdapter(data: MutableList<MultiAdapterItem>, private val mCallback: ScanSettingFunctionCallback) :
    BaseMultiItemQuickAdapter<ScanSettingFunctionAdapter.MultiAdapterItem, BaseViewHolder>(data) {

    /**
     * Each item class returns one of these from itemType, and init maps each code to its layout.
     */
    companion object {
        private const val ITEM_TYPE_HEADER = 0
        private const val ITEM_TYPE_SWITCH = 1
        private const val ITEM_TYPE_EDITOR = 2
        private const val ITEM_TYPE_CHOICE = 3
    }

    init {
        addItemType(ITEM_TYPE_HEADER, R.layout.item_scan_setting_function_header)
        addItemType(ITEM_TYPE_SWITCH, R.layout.item_scan_setting_function_switch)
        addItemType(ITEM_TYPE_EDITOR, R.layout.item_scan_setting_function_editor)
        addItemType(ITEM_TYPE_CHOICE, R.layout.item_scan_setting_function_choice)
    }

    override fun convert(holder: BaseViewHolder, item: MultiAdapterItem) {
        // Each cast matches because every item class returns exactly its own constant from
        // itemType; if an item's itemType disagreed with its class, this line would throw
        // ClassCastException.
        when (item.itemType) {
            ITEM_TYPE_HEADER -> handleHeaderItem(holder, item as HeaderAdapterItem)
            ITEM_TYPE_SWITCH -> handleSwitchItem(holder, item as SwitchAdapterItem)
            ITEM_TYPE_EDITOR -> handleEditorItem(holder, item as EditorAdapterItem)
            ITEM_TYPE_CHOICE -> handleChoiceItem(holder, item as ChoiceAdapterItem)
        }
    }

    /**
     * 更新指定文件文件大小配置
     */
    fun updateFileSize(@RecoveryFileConstants.FileCategoryIdDef fileCategoryId: Int, size: Long) {
        // Zero or negative sizes are dropped here, so neither the item nor the callback ever
        // receives them.
        if (size <= 0) {
            return
        }
        // Every editor row of this category is updated and reported, so duplicate rows each
        // trigger a callback; if no row matches, nothing is changed or called.
        data.forEachIndexed { index, item ->
            if (item is EditorAdapterItem && item.fileCategoryId == fileCategoryId) {
                item.size = size
                notifyItemChanged(index)
                mCallback.onUpdateConfig(item.fileCategoryId)
            }
        }
    }

    /**
     * 更新指定文件格式配置
     */
    fun updateFileFormat(info: ScanSettingViewModel.FileFormatUpdateInfo) {
        // Only choice rows whose category matches are changed; each match is rebound and reported
        // once, and no match means no callback.
        data.forEachIndexed { index, item ->
            if (item is ChoiceAdapterItem && item.fileCategoryId == info.fileCategoryId) {
                item.formatCategoryId = info.formatCategoryId
                item.formatCategoryText = info.formatCategoryText
                notifyItemChanged(index)
                mCallback.onUpdateConfig(item.fileCategoryId)
            }
        }
    }

    private fun handleHeaderItem(holder: BaseViewHolder, item: HeaderAdapterItem) {
        holder.setText(R.id.tv_function_header_item_name, item.nameResId)
    }

    private fun handleSwitchItem(holder: BaseViewHolder, item: SwitchAdapterItem) {
        holder.setText(R.id.tv_function_switch_item_name, item.nameResId)

        holder.getView<SwitchCompat>(R.id.sw_function_switch_item_button).apply {
            // No listener is attached while isChecked is set, so binding neither writes this item's
            // state into another item (an old listener from a recycled view) nor reports it as a
            // change; only the user's toggle does.
            setOnCheckedChangeListener(null)
            isChecked = item.isChecked
            setOnCheckedChangeListener { _, isChecked ->
                // 修改item的选择属性
                updateFileSwitch(item, isChecked)
            }
        }
    }

    private fun handleEditorItem(holder: BaseViewHolder, item: EditorAdapterItem) {
        // The size is shown after integer division by 1024, for example 5000 shows as 4; a size of
        // zero or below shows empty text.
        holder.setText(R.id.tv_function_editor_item_name, item.nameResId)?.setText(R.id.tv_function_editor_item_input, if (item.size <= 0) "" else (item.size / 1024).toString())
    }

    private fun handleChoiceItem(holder: BaseViewHolder, item: ChoiceAdapterItem) {
        holder.setText(R.id.tv_function_choice_item_name, item.nameResId)?.setText(R.id.tv_function_choice_item_category, item.formatCategoryText)
    }

    /**
     * 数据适配器 item类型更新配置
     */
    private fun updateFileSwitch(item: SwitchAdapterItem, isChecked: Boolean) {
        // 更新item的选中状态，并且更新到配置中
        item.isChecked = isChecked
        // Only categories 0 and 2 have a ScanConfigController flag; other categories still update
        // the item and notify the callback. No rebind is needed because the switch already shows
        // the new state.
        when (item.fileCategoryId) {
            0 -> ScanConfigController.isPictureScanWithoutGallery = isChecked
            2 -> ScanConfigController.isVideoScanWithoutGallery = isChecked
        }
        mCallback.onUpdateConfig(item.fileCategoryId)
    }

    /**
     * Being sealed limits rows to the four subclasses that convert handles; their var fields are
     * changed in place by the update methods.
     */
    sealed class MultiAdapterItem : MultiItemEntity
    data class HeaderAdapterItem(val nameResId: Int) : MultiAdapterItem() {
        override val itemType: Int
            get() = ITEM_TYPE_HEADER
    }

    data class SwitchAdapterItem(@RecoveryFileConstants.FileCategoryIdDef val fileCategoryId: Int, val nameResId: Int, var isChecked: Boolean) : MultiAdapterItem() {
        override val itemType: Int
            get() = ITEM_TYPE_SWITCH
    }

    data class EditorAdapterItem(@RecoveryFileConstants.FileCategoryIdDef val fileCategoryId: Int, val nameResId: Int, var size: Long) : MultiAdapterItem() {
        override val itemType: Int
            get() = ITEM_TYPE_EDITOR
    }

    data class ChoiceAdapterItem(@RecoveryFileConstants.FileCategoryIdDef val fileCategoryId: Int, var formatCategoryId: String, val nameResId: Int, var formatCategoryText: String) : MultiAdapterItem() {
        override val itemType: Int
            get() = ITEM_TYPE_CHOICE
    }

    /**
     * Called after the item already holds its new value, once per matching row.
     */
    interface ScanSettingFunctionCallback {
        fun onUpdateConfig(@RecoveryFileConstants.FileCategoryIdDef fileCategoryId: Int)
    }
}
