/*
 * Turns an integer file category id into the dialog's title and its list of format rows, and
 * passes a chosen row on to ScanSettingViewModel. Ids 0 to 3 select the photo, audio, video and
 * document resources and id lists. Any other id falls back to the app name as the title and to a
 * list holding only the "ALL" row. The class keeps no state of its own and reads strings through
 * the inherited context.
 */
package com.melbenex.feature.setting.scan.format

import com.melbenex.R
import com.melbenex.base.viewmodel.BaseViewModel
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.feature.setting.scan.main.ScanSettingViewModel
import javax.inject.Inject

/**
 * 文件格式 [ViewModel]
 */
class FileFormatViewModel @Inject constructor() : BaseViewModel() {

    /**
     * 获取文件格式的标题字符串
     * @param categoryId 主项目的类型 ID
     */
    fun getFormatTitle(
        @RecoveryFileConstants.FileCategoryIdDef categoryId: Int
    ): String {
        // The branches match the categories by plain numbers, so a change to the constant values
        // must be mirrored here.
        return when (categoryId) {
            0 -> context.getString(R.string.title_photo_format)
            1 -> context.getString(R.string.title_audio_format)
            2 -> context.getString(R.string.title_video_format)
            3 -> context.getString(R.string.title_document_format)
            else -> context.getString(R.string.app_name)
        }
    }

    /** 初始化文件格式列表 */
    fun initFileFormatItemList(
        @RecoveryFileConstants.FileCategoryIdDef categoryId: Int
    ): List<FileFormatAdapter.AdapterItem> {
        // The "ALL" row is always first; for id 1 the list is "ALL" followed by every audio id, in
        // the order audioCategoryIds gives.
        return mutableListOf<FileFormatAdapter.AdapterItem>(
            FileFormatAdapter.AdapterItem(
                formatCategoryId = "ALL",
                name = context.getString(R.string.all)
            )
        ).apply {
            // An unmatched id adds nothing, which leaves only the "ALL" row.
            when (categoryId) {
                0 -> {
                    RecoveryFileConstants.PictureCategoryId.pictureCategoryIds.forEach {
                        // Each id serves as the row key and is also formatted into
                        // fill_select_format as the visible label.
                        add(FileFormatAdapter.AdapterItem(
                            formatCategoryId = it,
                            name = context.getString(R.string.fill_select_format, it)
                        ))
                    }
                }
                1 -> {
                    RecoveryFileConstants.AudioCategoryId.audioCategoryIds.forEach {
                        add(FileFormatAdapter.AdapterItem(
                            formatCategoryId = it,
                            name = context.getString(R.string.fill_select_format, it)
                        ))
                    }
                }
                2 -> {
                    RecoveryFileConstants.VideoCategoryId.videoCategoryIds.forEach {
                        add(FileFormatAdapter.AdapterItem(
                            formatCategoryId = it,
                            name = context.getString(R.string.fill_select_format, it)
                        ))
                    }
                }
                3 -> {
                    RecoveryFileConstants.DocumentCategoryId.documentCategoryIds.forEach {
                        add(FileFormatAdapter.AdapterItem(
                            formatCategoryId = it,
                            name = context.getString(R.string.fill_select_format, it)
                        ))
                    }
                }
            }
        }
    }

    /**
     * Packs the choice into FileFormatUpdateInfo for the activity-scoped view model, so the result
     * outlives the dialog that produced it.
     */
    fun updateSelectedFormat(
        activityViewModel: ScanSettingViewModel,
        @RecoveryFileConstants.FileCategoryIdDef categoryId: Int,
        formatCategoryId: String,
        categoryText: String
    ) {
        activityViewModel.updateFileFormat(
            ScanSettingViewModel.FileFormatUpdateInfo(
                categoryId,
                formatCategoryId,
                categoryText
            )
        )
    }

    /**
     * Nothing is held here, so there is nothing to free.
     */
    override fun release() {}
}
