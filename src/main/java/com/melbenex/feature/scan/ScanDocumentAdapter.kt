/*
 * A BaseQuickAdapter that lists scanned documents, each row showing an icon, name, size, date and
 * a checkbox. Selection state lives on each AdapterItem, and every checkbox change reports the new
 * total of checked items through ScanDocumentCallback. checkAllItems flips a select-all flag and
 * applies it to all items. deleteItems removes rows whose path matches the given files and
 * notifies each removal separately.
 */
package com.melbenex.feature.scan

import androidx.appcompat.widget.AppCompatCheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R
import com.melbenex.data.bean.Document
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.util.RecoveryFileUtils

/**
 * used for show document info
 */
class ScanDocumentAdapter(
    data: MutableList<AdapterItem>,
    private val mCallback: ScanDocumentCallback
) : BaseQuickAdapter<ScanDocumentAdapter.AdapterItem, BaseViewHolder>(R.layout.item_scan_document, data) {

    /**
     * Only checkAllItems changes this flag; checking or unchecking single rows does not update it.
     */
    private var mIsCheckedAll = false

    override fun convert(holder: BaseViewHolder, item: AdapterItem) {
        holder.setImageResource(R.id.iv_scan_document_item_icon,
            RecoveryFileUtils.getDocumentIconResId(item.document.documentCategoryId))
            .setText(R.id.tv_scan_document_item_name, item.document.name)
            .setText(R.id.tv_scan_document_item_size, RecoveryFileUtils.getFormattedSize(item.document.size))
            .setText(R.id.tv_scan_document_item_date, RecoveryFileUtils.getDocumentFormattedDate(item.document.date))

        val checkBoxView = holder.getView<AppCompatCheckBox>(R.id.cb_scan_document_item_state)
        // The listener is replaced before isChecked is set, so a recycled checkbox writes into the
        // current item rather than the previous one. Setting the state can fire this listener,
        // which then stores the same value and reports the count.
        checkBoxView.setOnCheckedChangeListener { _, isChecked ->
            item.isChecked = isChecked
            mCallback.onSelectItem(getAllSelectedFileCount())
        }
        checkBoxView.isChecked = item.isChecked
    }

    fun setNewItems(list: List<AdapterItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun deleteItems(fileList: List<DeepRecoveryFileInfo>) {
        val iterator = data.iterator()
        // position follows the adapter index. For example, with A, B, C, removing B notifies index
        // 1 and steps position back to 0, so C is then tracked at index 1.
        var position = 0
        while (iterator.hasNext()) {
            val item = iterator.next()
            fileList.forEach { file ->
                if (item.document.filePath == file.file.absolutePath) {
                    iterator.remove()
                    notifyItemRemoved(position)
                    position--
                }
            }
            position++
        }
    }

    /**
     * update all items checked
     */
    fun checkAllItems() : Boolean {
        // Each call flips between selecting and clearing every item, whatever the rows' individual
        // states are.
        mIsCheckedAll = !mIsCheckedAll
        data.forEach {
            it.isChecked = mIsCheckedAll
        }
        // Rebinding runs convert, which copies each item's new isChecked value onto its checkbox.
        notifyItemRangeChanged(0, data.size)
        return mIsCheckedAll
    }

    fun getAllSelectedFileCount(): Int {
        var count = 0
        data.forEach {
            if (it.isChecked) {
                count++
            }
        }
        return count
    }

    fun getAllSelectedFiles(): MutableList<IRecoveryFile> {
        val list = mutableListOf<IRecoveryFile>()
        data.forEach {
            if (it.isChecked) {
                // Only the Document is returned, in a new list built on each call.
                list.add(it.document)
            }
        }
        return list
    }

    /**
     * clear the data
     */
    fun clearData() {
        // Unlike setNewItems, which clears and refills the existing list, this passes a new empty
        // list to the adapter.
        setNewInstance(mutableListOf())
    }

    /**
     * a scanned document with its checked state; ordered by modified date, newest first
     */
    data class AdapterItem(val document: Document) : Comparable<AdapterItem> {
        /**
         * Declared outside the constructor, so isChecked is excluded from the data class's equals,
         * hashCode and copy.
         */
        var isChecked : Boolean = false

        override fun compareTo(other: AdapterItem): Int {
            if (this === other) return 0
            // Negation puts newer dates first; for example, dates 200 and 100 compare as positive,
            // and negating that sorts 200 ahead.
            return -document.fileModifiedDate.compareTo(other.document.fileModifiedDate)
        }
    }

    interface ScanDocumentCallback {
        fun onSelectItem(selectedItemCount: Int)
    }
}
