/*
 * Copies one deep-recovery file to its recovery location and wraps the outcome in a
 * RecoverFileResult. PathHelper gives the target path, its parent directory is created if missing,
 * and then the source file is copied. No media scanner call happens here, so callers that want the
 * copy indexed must scan the returned path themselves.
 */
package com.melbenex.feature.scan.repository

import android.util.Log

import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.StorageType
import com.melbenex.util.PathHelper
import com.melbenex.util.copyFile

import java.io.File
import java.io.IOException

class FileOperation {
    private val TAG = "FileOperation"
    /**
     * An IOException from the copy, or a directory that cannot be made, yields a failed result
     * instead of propagating. On success the result reports ExternalStorage and the absolute
     * target path.
     */
    fun recoverDeepRecoveryFileWithoutBroadcast(deepRecoveryFileInfo: DeepRecoveryFileInfo): RecoverFileResult {
        val recoverFile = PathHelper.fileForRecoveredDeepRecoveryFile(deepRecoveryFileInfo)
        val recoverDir = recoverFile.parentFile
        // A null parent skips directory creation, and an existing directory is accepted without
        // calling mkdirs.
        if (recoverDir != null && !recoverDir.exists() && !recoverDir.mkdirs()) {
            Log.e(TAG, "Fail to mkdirs, path: " + recoverDir.absolutePath)
            return RecoverFileResult.newFailedResult(null)
        }
        return try {
            copyFile(deepRecoveryFileInfo.file, recoverFile)
            RecoverFileResult.newSuccessResult(StorageType.ExternalStorage, recoverFile.absolutePath)
        } catch (e: IOException) {
            Log.e(TAG, "", e)
            RecoverFileResult.newFailedResult(null)
        }
    }

    /**
     * Mutable holder: recoveredFilePath and storageType stay null on failure, so check success
     * before using them.
     */
    class RecoverFileResult {
        var success = false
        var storageType: StorageType? = null
        var recoveredFilePath: String? = null



        companion object {
            fun newSuccessResult(
                storageType: StorageType?,
                recoveredFilePath: String?
            ): RecoverFileResult {
                val recoverFileResult = RecoverFileResult()
                recoverFileResult.success = true
                recoverFileResult.storageType = storageType
                recoverFileResult.recoveredFilePath = recoveredFilePath
                return recoverFileResult
            }

            fun newFailedResult(storageType: StorageType?): RecoverFileResult {
                val recoverFileResult = RecoverFileResult()
                recoverFileResult.success = false
                recoverFileResult.storageType = storageType
                return recoverFileResult
            }
        }


    }
}
