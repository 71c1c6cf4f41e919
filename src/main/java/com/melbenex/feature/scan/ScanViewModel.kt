/*
 * Drives a file scan for one category. It turns the category id into a ScanConstraintCondition
 * holding a format category, a minimum size, a path filter and an optional root directory. It then
 * passes that condition to the repository and exposes the repository's progress LiveData and its
 * date-grouped results. The helper methods map the same id to a title, a found-file count and a
 * selected-format label. Each helper tests the RecoveryFileUtils picture, audio, video and
 * document checks in that order and reads user settings from ScanConfigController. release stops
 * the scan before releasing the repository.
 */
package com.melbenex.feature.scan

import android.os.Environment

import androidx.lifecycle.LiveData

import com.melbenex.R
import com.melbenex.base.viewmodel.BaseFileViewModel
import com.melbenex.constants.AppConstants
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.local.sp.ScanConfigController
import com.melbenex.feature.scan.bean.FoundFilesCount
import com.melbenex.feature.scan.bean.ScanConstraintCondition
import com.melbenex.feature.scan.repository.DeepRecoveryScanRepository
import com.melbenex.util.RecoveryFileUtils

import java.util.Locale
import java.util.TreeMap

import javax.inject.Inject

class ScanViewModel @Inject constructor() : BaseFileViewModel() {

    /**
     * Read once at construction, so it points at whatever map object the repository held then; the
     * TreeMap keeps date items sorted, each mapping to that date's content items.
     */
    val groupDateMap: TreeMap<ScanFileAdapter.DateAdapterItem, MutableList<ScanFileAdapter.ContentAdapterItem>> = mScanRepository.groupDateMap

    override fun release() {
        // Stops any running scan before the repository itself is released.
        stopScan()
        mScanRepository.release()
    }

    val foundFilesCount: LiveData<FoundFilesCount> get() = mScanRepository.foundFilesCount

    val scanDocumentItems: LiveData<DeepRecoveryScanRepository.ScanDocumentInfo> get() = mScanRepository.scanDocumentItems

    /**
     * The condition is built once per scan, but the filter object reads ScanConfigController on
     * every call. A setting change during a scan therefore affects the paths checked after the
     * change.
     */
    fun startScanFile(@RecoveryFileConstants.ScanFileCategoryIdDef scanFileCategoryId: Int) {

        mScanRepository.scan(
            ScanConstraintCondition(
                scanCategoryId = scanFileCategoryId,
                formatCategoryId = RecoveryFileUtils.getFileFormatCategoryId(scanFileCategoryId),
                filterSize = RecoveryFileUtils.getFileMinimumSize(scanFileCategoryId),
                extraFilter = createScanConstraintConditionFilter(scanFileCategoryId),
                scanRootDir = getScanConstraintConditionRootDir(scanFileCategoryId)
            )
        )

    }

    fun stopScan() {
        mScanRepository.stopScan()
    }

    fun getTitles(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): String {
        return context.getString(
            when {
                RecoveryFileUtils.checkScanFileIsPicture(scanCategoryId) -> {
                    R.string.title_scan_picture
                }

                RecoveryFileUtils.checkScanFileIsAudio(scanCategoryId) -> {
                    R.string.title_scan_audio
                }

                RecoveryFileUtils.checkScanFileIsVideo(scanCategoryId) -> {
                    R.string.title_scan_video
                }

                RecoveryFileUtils.checkScanFileIsDocument(scanCategoryId) -> {
                    R.string.title_scan_document
                }

                else -> {
                    R.string.app_name
                }
            }
        )
    }

    fun getTotalFilesStr(
        @RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int,
        info: FoundFilesCount?
    ): String {
        // Formats the category's file-type name together with the count from getFoundFilesCount,
        // which is 0 when info is null.
        return context.getString(
            R.string.fill_export_file,
            context.getString(RecoveryFileUtils.getFilesNameWithCategory(categoryId)),
            getFoundFilesCount(categoryId, info)
        )
    }

    fun getFoundFilesCount(
        @RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int,
        info: FoundFilesCount?
    ): Long {
        // Picks the counter for the category's type. A null info, a null counter or an unmatched
        // category all give 0 through the elvis below.
        val count =
            if (RecoveryFileUtils.checkScanFileIsPicture(categoryId)) {
                info?.photosCount
            } else if (RecoveryFileUtils.checkScanFileIsAudio(categoryId)) {
                info?.audiosCount
            } else if (RecoveryFileUtils.checkScanFileIsVideo(categoryId)) {
                info?.videosCount
            } else if (RecoveryFileUtils.checkScanFileIsDocument(categoryId)) {
                info?.documentCount
            } else {
                0L
            }
        return count ?: 0L
    }

    fun getCurrentFileFormat(@RecoveryFileConstants.ScanFileCategoryIdDef scanFileCategoryId: Int): String? {
        // A stored value of "ALL" means no format restriction, as does an unmatched category, and
        // gives null. Any other stored value, such as "JPG", is placed into fill_select_format.
        return (if (RecoveryFileUtils.checkScanFileIsPicture(scanFileCategoryId)) {
            ScanConfigController.pictureFormat
        } else if (RecoveryFileUtils.checkScanFileIsAudio(scanFileCategoryId)) {
            ScanConfigController.audioFormat
        } else if (RecoveryFileUtils.checkScanFileIsVideo(scanFileCategoryId)) {
            ScanConfigController.videoFormat
        } else if (RecoveryFileUtils.checkScanFileIsDocument(scanFileCategoryId)) {
            ScanConfigController.documentFormat
        } else {
            "ALL"
        }).let {
            if (it == "ALL")
                null
            else
                context.getString(R.string.fill_select_format, it)
        }
    }

    private fun createScanConstraintConditionFilter(
        @RecoveryFileConstants.ScanFileCategoryIdDef scanFileCategoryId: Int
    ): ScanConstraintCondition.Filter {
        // Returning true keeps a path in the results and false drops it. Categories other than 0
        // and 2 keep every path.
        return object : ScanConstraintCondition.Filter {
            override fun filter(filePath: String): Boolean {
                return when (scanFileCategoryId) {
                    0 -> {
                        // For category 0 with this setting on, a path is excluded if it contains
                        // DCIM or Pictures (case-sensitive) or gallery in any letter case. For
                        // example, /storage/emulated/0/DCIM/Camera/a.jpg returns false.
                        if (ScanConfigController.isPictureScanWithoutGallery) {
                            if (filePath.contains(Environment.DIRECTORY_DCIM)
                                || filePath.contains(Environment.DIRECTORY_PICTURES)
                                || filePath.toLowerCase(Locale.ROOT)
                                    .contains("Gallery".toLowerCase(Locale.ROOT))
                            ) {
                                return false
                            }
                        }
                        true
                    }
                    2 -> {
                        // For category 2 with this setting on, a path containing DCIM or Movies is
                        // excluded. This match is case-sensitive only, with no lowercase gallery
                        // check.
                        if (ScanConfigController.isVideoScanWithoutGallery) {
                            if (filePath.contains(Environment.DIRECTORY_DCIM)
                                || filePath.contains(Environment.DIRECTORY_MOVIES)
                            ) {
                                return false
                            }
                        }
                        true
                    }

                    else -> true
                }
            }

        }
    }

    /**
     * Categories 4 to 6 are limited to the WhatsApp root path and 7 to 9 to the WeChat root path;
     * every other category gets null.
     */
    private fun getScanConstraintConditionRootDir(
        @RecoveryFileConstants.ScanFileCategoryIdDef scanFileCategoryId: Int
    ) = when (scanFileCategoryId) {
        4,
        5,
        6 -> AppConstants.WHATS_APP_ROOT_DIR_ROOT_PATH

        7,
        8,
        9 -> AppConstants.WE_CHAT_ROOT_DIR_ROOT_PATH

        else -> null
    }
}
