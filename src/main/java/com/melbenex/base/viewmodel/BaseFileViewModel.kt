/*
 * Base ViewModel for screens that delete or recover scanned files. It turns the user's
 * IRecoveryFile selections into DeepRecoveryFileInfo items and passes them to a repository. Each
 * item's numeric file type and the filter type are both derived from the scan category. Results
 * are not returned to the caller; they arrive through the repository's LiveData, which this class
 * exposes unchanged.
 */
package com.melbenex.base.viewmodel

import android.content.Context

import androidx.lifecycle.LiveData

import com.melbenex.constants.RecoveryFileConstants.ScanFileCategoryIdDef
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.data.bean.Resource
import com.melbenex.feature.scan.bean.DeepRecoverFileGroupInfo
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FilterFileType
import com.melbenex.feature.scan.repository.DeepRecoveryScanRepository
import com.melbenex.feature.scan.repository.DeleteFilesAsyncTask
import com.melbenex.feature.scan.repository.RecoverFilesAsyncTask
import com.melbenex.util.RecoveryFileUtils

import java.io.File

abstract class BaseFileViewModel : BaseViewModel() {

    /**
     * Created on first access, one per ViewModel, so the LiveData getters and the delete and
     * recover calls all share the same repository.
     */
    protected val mScanRepository by lazy { DeepRecoveryScanRepository() }

    /**
     * Each read goes through to the repository, so observers attach to the repository's own
     * LiveData.
     */
    val recoveredFiles: LiveData<Resource<RecoverFilesAsyncTask.Result, String>>
        get() = mScanRepository.recoveredFiles

    val deepRecoverFileGroupInfo: LiveData<Resource<DeepRecoverFileGroupInfo, String>>
        get() = mScanRepository.deepRecoverFileGroupInfo

    val deletedFiles: LiveData<Resource<DeleteFilesAsyncTask.Result, String>>
        get() = mScanRepository.deletedFiles

    fun deleteFiles(context: Context, @ScanFileCategoryIdDef scanCategoryId: Int, selectedFiles: List<IRecoveryFile>) {
        deleteOrRecoverFiles(context, scanCategoryId, selectedFiles, true)
    }

    fun recoverFiles(context: Context, @ScanFileCategoryIdDef scanCategoryId: Int, selectedFiles: List<IRecoveryFile>) {
        deleteOrRecoverFiles(context, scanCategoryId, selectedFiles, false)
    }

    /**
     * Both public entry points go through here, and isDelete picks the repository call. Every
     * selected item gets the same file type, because they all share one category. An empty
     * selection still reaches the repository as an empty list.
     */
    private fun deleteOrRecoverFiles(context: Context, @ScanFileCategoryIdDef scanCategoryId: Int,
                                     selectedFiles: List<IRecoveryFile>, isDelete: Boolean) {
        val fileType = getFileType(scanCategoryId)

        val deepRecoveryFiles: MutableList<DeepRecoveryFileInfo> = mutableListOf()
        for (item in selectedFiles) {
            // fileFormatCategoryId is passed in two argument positions, and the path is wrapped in
            // a File without checking that it exists.
            deepRecoveryFiles.add(
                DeepRecoveryFileInfo(fileType, item.fileFormatCategoryId,
                    File(item.filePath),
                    item.fileFormatCategoryId)
            )
        }

        if (isDelete) {
            mScanRepository.deleteFiles(context, deepRecoveryFiles, getFilterFileType(scanCategoryId))
        } else {
            mScanRepository.recoverDeepRecoveryFiles(context, deepRecoveryFiles, getFilterFileType(scanCategoryId))
        }
    }

    // Maps the scan category to the scan file type: 2 picture, 8 audio, 4 video, 16 document, 1 other
    @Suppress("IfCanBeWhen")
    private fun getFileType(@ScanFileCategoryIdDef scanCategoryId: Int): Int {
        // The checks run in this order and the first match wins; a category that passes both the
        // picture and the audio check yields 2, not 8.
        return if (RecoveryFileUtils.checkScanFileIsPicture(scanCategoryId)) {
            2
        } else if (RecoveryFileUtils.checkScanFileIsAudio(scanCategoryId)) {
            8
        } else if (RecoveryFileUtils.checkScanFileIsVideo(scanCategoryId)) {
            4
        } else if (RecoveryFileUtils.checkScanFileIsDocument(scanCategoryId)) {
            16
        } else {
            1
        }
    }

    @Suppress("IfCanBeWhen")
    private fun getFilterFileType(@ScanFileCategoryIdDef scanCategoryId: Int): FilterFileType {
        // Uses the same check order as getFileType, so the two always agree; for example, a
        // picture category gives 2 there and Photo here, and None here pairs with 1.
        return if (RecoveryFileUtils.checkScanFileIsPicture(scanCategoryId)) {
            FilterFileType.Photo
        } else if (RecoveryFileUtils.checkScanFileIsAudio(scanCategoryId)) {
            FilterFileType.Audio
        } else if (RecoveryFileUtils.checkScanFileIsVideo(scanCategoryId)) {
            FilterFileType.Video
        } else if (RecoveryFileUtils.checkScanFileIsDocument(scanCategoryId)) {
            FilterFileType.Document
        } else {
            FilterFileType.None
        }
    }

}
