/*
 * Binds a mixed list of date headers and file rows for scan results, each row showing category,
 * formatted size, a checkbox and a Glide-loaded thumbnail with a category placeholder. Selection
 * state lives on each ContentAdapterItem and is counted from the adapter data, and
 * ScanFileCallback is told the new count whenever a row's checkbox changes. deleteItems keeps the
 * adapter list and a caller-owned TreeMap of header to rows in step, dropping headers whose group
 * ends empty. Both item classes order themselves newest first, which sets the order of the TreeMap
 * keys.
 */
package com.melbenex.feature.scan

import android.media.MediaMetadataRetriever
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatCheckBox
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.melbenex.R
import com.melbenex.base.glide.GlideApp
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.util.getDayOfTime
import com.melbenex.util.RecoveryFileUtils
import java.util.TreeMap

class ScanFileAdapter(
    data: MutableList<MultiItemEntity>,
    private val mCallback: ScanFileCallback
) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    companion object {
        const val ITEM_TYPE_DATE = 0
        const val ITEM_TYPE_CONTENT = 1
    }

    /**
     * Flipped by each checkAllItems call; toggling single rows does not change it.
     */
    private var mIsCheckedAll = false
    private val mMediaMetadataRetriever: MediaMetadataRetriever by lazy { MediaMetadataRetriever() }

    init {
        addItemType(ITEM_TYPE_DATE, R.layout.item_scan_file_date)
        addItemType(ITEM_TYPE_CONTENT, R.layout.item_scan_file_content)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        when (item.itemType) {
            // The casts rely on each entity reporting its own class's item type, as the two nested
            // classes do.
            ITEM_TYPE_DATE -> handleDateItem(holder, item as DateAdapterItem)
            ITEM_TYPE_CONTENT -> handleContentItem(holder, item as ContentAdapterItem)
        }
    }

    fun setNewItems(list: MutableList<MultiItemEntity>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun deleteItems(
        fileList: List<DeepRecoveryFileInfo>,
        groupMap: TreeMap<DateAdapterItem, MutableList<ContentAdapterItem>>
    ) {
        data.iterator().apply {
            // Tracks the adapter index of the current item; after a removal it is decremented and
            // then incremented back, so the next item keeps the index it has just taken. Removing
            // index 3 notifies 3, and the following item, now at 3, is counted as 3.
            var position = 0
            while (hasNext()) {
                val item = next()
                if (item is ContentAdapterItem) {
                    fileList.forEach {
                        // Rows are matched to files by the row's file path against the file's
                        // absolute path.
                        if (item.file.filePath == it.file.absolutePath) {
                            remove()
                            notifyItemRemoved(position--)
                        }
                    }
                }
                position++
            }
        }
        val groupIterator = groupMap.iterator()
        while (groupIterator.hasNext()) {
            val group = groupIterator.next()
            val contentList = group.value
            // Each group's rows are pruned by the same path rule so the map matches the list.
            contentList.removeAll { item ->
                fileList.any { it ->
                    item.file.filePath == it.file.absolutePath
                }
            }
            // An emptied group loses its map entry and its header row, found by equal date, with
            // the same index bookkeeping as above.
            if (contentList.isEmpty()) {
                groupIterator.remove()
                data.iterator().apply {
                    var position = 0
                    while (hasNext()) {
                        val item = next()
                        if (item is DateAdapterItem && item.date == group.key.date) {
                            remove()
                            notifyItemRemoved(position--)
                        }
                        position++
                    }
                }
            }
        }
    }

    fun checkAllItems(): Boolean {
        // The first call checks every row and returns true, the next unchecks all and returns
        // false; date headers are skipped.
        mIsCheckedAll = !mIsCheckedAll
        data.forEach {
            if (it is ContentAdapterItem) {
                it.isChecked = mIsCheckedAll
            }
        }
        // The whole range is refreshed so every bound checkbox shows the new state.
        notifyItemRangeChanged(0, data.size)
        return mIsCheckedAll
    }

    fun getAllSelectedFileCount(): Int {
        var count = 0
        data.forEach {
            if (it is ContentAdapterItem && it.isChecked) {
                count++
            }
        }
        return count
    }

    fun getAllSelectedFiles(): MutableList<IRecoveryFile> {
        val selectedFiles = mutableListOf<IRecoveryFile>()
        data.forEach {
            if (it is ContentAdapterItem && it.isChecked) {
                selectedFiles.add(it.file)
            }
        }
        return selectedFiles
    }

    fun clearData() {
        // Replaces the backing list with a new empty one instead of clearing the current list in
        // place as setNewItems does.
        setNewInstance(mutableListOf())
    }

    private fun handleDateItem(holder: BaseViewHolder, item: DateAdapterItem) {
        holder.setText(
            R.id.tv_scan_file_item_date,
            RecoveryFileUtils.getFileFormatDate(item.date)
        )
    }

    private fun handleContentItem(holder: BaseViewHolder, item: ContentAdapterItem) {
        holder.setText(R.id.tv_scan_file_item_category, item.file.fileFormatCategoryId)
            .setText(
                R.id.tv_scan_file_item_extra,
                RecoveryFileUtils.getFormattedSize(item.file.fileSize)
            )
        holder.getView<AppCompatCheckBox>(R.id.cb_scan_file_item_state).apply {
            // The listener is replaced before isChecked is set, so a recycled checkbox does not
            // write this item's state into the row it showed before; setting isChecked may still
            // fire the new listener and report the count.
            setOnCheckedChangeListener { _, isChecked ->
                item.isChecked = isChecked
                mCallback.onSelectItem(getAllSelectedFileCount())
            }
            this.isChecked = item.isChecked
        }
        val defaultIcon = getDefaultDrawableResId(item.file.fileCategoryId)
        // The category icon serves as placeholder while loading and as fallback when the path
        // cannot be loaded, with an 800 ms cross-fade.
        GlideApp.with(context)
            .load(item.file.filePath)
            .placeholder(defaultIcon)
            .error(defaultIcon)
            .transition(DrawableTransitionOptions.withCrossFade(800))
            .into(holder.getView<ImageView>(R.id.iv_scan_file_item_icon))
    }

    /**
     * Reads the duration in milliseconds through one shared retriever and formats it; a missing
     * value formats as 0, and any thrown error gives "00:00".
     */
    private fun getMediaDuration(filePath: String): String {
        return try {
            mMediaMetadataRetriever.apply {
                setDataSource(filePath)
            }.run {
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
            }.run {
                RecoveryFileUtils.getTimeDuration(this ?: 0)
            }
        } catch (_: Throwable) {
            "00:00"
        }
    }

    /**
     * Category 1 gets the audio placeholder and 2 the video one; 0 and any other value get the
     * picture one.
     */
    private fun getDefaultDrawableResId(@RecoveryFileConstants.FileCategoryIdDef fileCategoryId: Int): Int {
        return when (fileCategoryId) {
            0 -> R.drawable.ic_vector_picture_placeholder
            1 -> R.drawable.ic_vector_audio_placeholder
            2 -> R.drawable.ic_vector_video_placeholder
            else -> R.drawable.ic_vector_picture_placeholder
        }
    }

    data class ContentAdapterItem(val file: IRecoveryFile) : MultiItemEntity,
        Comparable<ContentAdapterItem> {

        var isChecked = false
        override val itemType: Int
            get() = ITEM_TYPE_CONTENT

        override fun compareTo(other: ContentAdapterItem): Int {
            if (this === other) {
                return 0
            }
            // Negated so later modification dates sort first: dates 200 and 100 give -(1) = -1,
            // placing the 200 row ahead.
            return -file.fileModifiedDate.compareTo(other.file.fileModifiedDate)
        }
    }

    data class DateAdapterItem(val date: Long) : MultiItemEntity, Comparable<DateAdapterItem> {
        /**
         * Computed once at construction; data-class equality and hashing use only date, not this
         * value.
         */
        val initialDayTime: Long = getDayOfTime(date)

        override val itemType: Int
            get() = ITEM_TYPE_DATE

        override fun compareTo(other: DateAdapterItem): Int {
            if (this === other) {
                return 0
            }
            // Same newest-first rule as rows, so a TreeMap keyed by headers iterates later dates
            // first, and equal dates compare as 0 and share one key.
            return -date.compareTo(other.date)
        }
    }

    /**
     * Receives the total checked row count after every checkbox change.
     */
    interface ScanFileCallback {
        fun onSelectItem(selectedItemCount: Int)
    }
}
