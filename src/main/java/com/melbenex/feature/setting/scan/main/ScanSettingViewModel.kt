/*
 * Builds the rows of the scan settings screen from the values held in ScanConfigController and
 * writes the user's edits back to it. initFunctionItemList reads every current value once and
 * returns a flat list of header, switch, size editor and format choice rows. updateFileSize and
 * updateFileFormat route a change to the matching category by its numeric id. A format change is
 * also pushed to fileFormatFlow so an observer can refresh the shown format text.
 */
package com.melbenex.feature.setting.scan.main

import com.melbenex.R
import com.melbenex.base.viewmodel.BaseViewModel
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.local.sp.ScanConfigController
import com.melbenex.feature.setting.scan.main.ScanSettingFunctionAdapter.ChoiceAdapterItem
import com.melbenex.feature.setting.scan.main.ScanSettingFunctionAdapter.EditorAdapterItem
import com.melbenex.feature.setting.scan.main.ScanSettingFunctionAdapter.HeaderAdapterItem
import com.melbenex.feature.setting.scan.main.ScanSettingFunctionAdapter.MultiAdapterItem
import com.melbenex.feature.setting.scan.main.ScanSettingFunctionAdapter.SwitchAdapterItem

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ScanSettingViewModel @Inject constructor() : BaseViewModel() {
    /**
     * Starts as category -1 with the "ALL" format. That id matches none of the categories 0 to 3,
     * so the first value a collector sees refers to no row.
     */
    private val _fileFormatFlow =
        MutableStateFlow(FileFormatUpdateInfo(-1, "ALL", context.getString(R.string.all)))

    val fileFormatFlow: StateFlow<FileFormatUpdateInfo> = _fileFormatFlow

    // Category ids: 0 = picture, 1 = audio, 2 = video, 3 = document
    fun initFunctionItemList(): MutableList<MultiAdapterItem> {
        // Rows are added in screen order: picture, video, audio, document. This differs from the
        // id order, so video rows carry id 2 and audio rows id 1. Only the picture and video
        // sections get a gallery switch.
        val dataList = mutableListOf<MultiAdapterItem>()
        dataList.add(
            HeaderAdapterItem(R.string.scan_setting_header_picture)
        )
        dataList.add(
            SwitchAdapterItem(
                0,
                R.string.scan_setting_picture_name_without_gallery,
                ScanConfigController.isPictureScanWithoutGallery
            )
        )
        dataList.add(
            EditorAdapterItem(
                0,
                R.string.scan_setting_picture_name_minimum_size,
                ScanConfigController.pictureScanMinimumSize
            )
        )
        // A choice row carries both the stored format id and its display text, computed once when
        // the list is built.
        dataList.add(
            ChoiceAdapterItem(
                0,
                ScanConfigController.pictureFormat,
                R.string.scan_setting_picture_name_format,
                getFileFormatText(ScanConfigController.pictureFormat)
            )
        )
        dataList.add(
            HeaderAdapterItem(R.string.scan_setting_header_video)
        )
        dataList.add(
            SwitchAdapterItem(
                2,
                R.string.scan_setting_video_name_without_gallery,
                ScanConfigController.isVideoScanWithoutGallery
            )
        )
        dataList.add(
            EditorAdapterItem(
                2,
                R.string.scan_setting_video_name_minimum_size,
                ScanConfigController.videoScanMinimumSize
            )
        )
        dataList.add(
            ChoiceAdapterItem(
                2,
                ScanConfigController.videoFormat,
                R.string.scan_setting_video_name_format,
                getFileFormatText(ScanConfigController.videoFormat)
            )
        )
        dataList.add(
            HeaderAdapterItem(R.string.scan_setting_header_audio)
        )
        dataList.add(
            EditorAdapterItem(
                1,
                R.string.scan_setting_audio_name_minimum_size,
                ScanConfigController.audioScanMinimumSize
            )
        )
        dataList.add(
            ChoiceAdapterItem(
                1,
                ScanConfigController.audioFormat,
                R.string.scan_setting_audio_name_format,
                getFileFormatText(ScanConfigController.audioFormat)
            )
        )
        dataList.add(
            HeaderAdapterItem(R.string.scan_setting_header_document)
        )
        dataList.add(
            EditorAdapterItem(
                3,
                R.string.scan_setting_document_name_minimum_size,
                ScanConfigController.documentScanMinimumSize
            )
        )
        dataList.add(
            ChoiceAdapterItem(
                3,
                ScanConfigController.documentFormat,
                R.string.scan_setting_document_name_format,
                getFileFormatText(ScanConfigController.documentFormat)
            )
        )
        return dataList
    }

    /**
     * Stores a new minimum size for one category. An id outside 0 to 3 matches no branch and
     * changes nothing, and the size is stored as given with no range check here.
     */
    fun updateFileSize(@RecoveryFileConstants.FileCategoryIdDef fileCategoryId: Int, size: Long) {
        when (fileCategoryId) {
            0 -> ScanConfigController.pictureScanMinimumSize = size
            1 -> ScanConfigController.audioScanMinimumSize = size
            2 -> ScanConfigController.videoScanMinimumSize = size
            3 -> ScanConfigController.documentScanMinimumSize = size
        }
    }

    /**
     * Writes the chosen format id for the category, then publishes the whole info, so
     * fileFormatFlow carries the category, id and text together.
     */
    fun updateFileFormat(info: FileFormatUpdateInfo) {
        when (info.fileCategoryId) {
            0 -> ScanConfigController.pictureFormat = info.formatCategoryId
            1 -> ScanConfigController.audioFormat = info.formatCategoryId
            2 -> ScanConfigController.videoFormat = info.formatCategoryId
            3 -> ScanConfigController.documentFormat = info.formatCategoryId
        }
        // Set after the write, so a collector reacting to the new value finds ScanConfigController
        // already updated. An unknown category is still published.
        _fileFormatFlow.value = info
    }

    /**
     * Maps a stored format id to its label. "ALL" becomes the localized all string, and any other
     * id, say "JPG", is inserted into the fill_select_format pattern.
     */
    private fun getFileFormatText(formatCategoryId: String): String {
        return if (formatCategoryId == "ALL") context.getString(R.string.all) else context.getString(
            R.string.fill_select_format,
            formatCategoryId
        )
    }

    override fun release() {

    }

    /**
     * Holds one format choice: the category it belongs to, the stored format id and the text shown
     * for it.
     */
    data class FileFormatUpdateInfo(@RecoveryFileConstants.FileCategoryIdDef val fileCategoryId: Int, val formatCategoryId: String, val formatCategoryText: String)
}
