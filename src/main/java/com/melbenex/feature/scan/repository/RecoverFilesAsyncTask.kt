/*
 * Recovers a set of deep-recovery files on a background thread by copying each one through
 * FileOperation, publishing progress after every file whether or not it succeeded. Paths of the
 * new copies go to the media scanner in batches of 100, plus a final partial batch. Successfully
 * recovered entries are then removed from DeepRecoveryDataHolder under the task's filter type. The
 * remaining groups and the recovered files are returned in a Result. Progress and completion reach
 * the listener on the main thread only if one is set.
 */
package com.melbenex.feature.scan.repository

import android.content.Context
import android.media.MediaScannerConnection
import android.os.AsyncTask

import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FilterFileType
import com.melbenex.feature.scan.bean.FoundFilesCount

class RecoverFilesAsyncTask(
  context: Context,
  deepRecoveryFiles: Collection<DeepRecoveryFileInfo>,
  filterFileType : FilterFileType
) : AsyncTask<Void, Int, RecoverFilesAsyncTask.Result>() {
    private val mAppContext: Context
    private val mFileOperation: FileOperation
    /**
     * HashSet copy: duplicates in the input collapse, so the progress total counts distinct files.
     */
    private val mDeepRecoveryFiles: Set<DeepRecoveryFileInfo>
    private var mListener: DeepRecoveryRecoverFilesListener? = null
    private val mFilterType: FilterFileType

    fun setDeepRecoveryRecoverFilesListener(listener: DeepRecoveryRecoverFilesListener?) {
        mListener = listener
    }

    override fun onProgressUpdate(vararg values: Int?) {
        if (values[0] != null) {
            val progress = values[0] ?: 0
            if (mListener != null) {
                mListener?.onRecoverFilesProgressUpdate(mDeepRecoveryFiles.size.toLong(), progress.toLong())
            }
        }
    }

    override fun doInBackground(vararg params: Void?): Result? {
        val recoveredDeepRecoveryFiles: MutableList<DeepRecoveryFileInfo> = ArrayList()
        val recoveredFilePaths: MutableList<String> = ArrayList()
        var recoverNum = 0

        for (deepRecoveryFile in mDeepRecoveryFiles) {
            // A failed directory creation or copy comes back with success false; that file is
            // skipped and the loop moves on to the next one.
            val recoverResult: FileOperation.RecoverFileResult =
                mFileOperation.recoverDeepRecoveryFileWithoutBroadcast(deepRecoveryFile)
            if (recoverResult.success) {
                recoveredDeepRecoveryFiles.add(deepRecoveryFile)
                recoverResult.recoveredFilePath?.let { recoveredFilePaths.add(it) }
                // Recovered paths are handed to the media scanner in batches
                if (recoveredFilePaths.size >= 100) {
                    MediaScannerConnection.scanFile(
                        mAppContext, recoveredFilePaths.toTypedArray(), null, null
                    )
                    // Clearing after each scan keeps paths from being scanned twice; 230
                    // recoveries give scans of 100 and 100 here, and the last 30 go in the call
                    // after the loop.
                    recoveredFilePaths.clear()
                }
            }
            // Pre-increment publishes the count including this file, so 3 files report 1, 2, 3
            // against a total of 3.
            publishProgress(++recoverNum)
        }
        if (recoveredFilePaths.isNotEmpty()) {
            MediaScannerConnection.scanFile(
                mAppContext, recoveredFilePaths.toTypedArray(), null, null
            )
        }
        // Only successful recoveries are removed from the holder; a null return becomes an empty
        // group list.
        return Result(
            DeepRecoveryDataHolder.removeData(mFilterType, recoveredDeepRecoveryFiles)?: emptyList(),
            recoveredDeepRecoveryFiles
        )
    }

    override fun onPostExecute(result: Result) {
        if (mListener != null) {
            // The found-files count is read here, after removeData has run in doInBackground.
            mListener?.onRecoverFilesComplete(DeepRecoveryDataHolder.getFoundFilesCount(), result)
        }
    }

    data class Result(
        val groups: List<DeepRecoveryFileGroup>,
        val recoveredFiles: List<DeepRecoveryFileInfo>
    )

    /**
     * description:DeepRecoveryRecoverFilesListener 恢复文件结果回调
     * [.onRecoverFilesStart] 开始恢复文件
     * [.onRecoverFilesProgressUpdate] 恢复文件进度更新
     * [.onRecoverFilesComplete] 恢复文件完成
     */
    interface DeepRecoveryRecoverFilesListener {
        fun onRecoverFilesStart(fileCount: Long)

        fun onRecoverFilesProgressUpdate(total: Long, progress: Long)

        fun onRecoverFilesComplete(foundFilesCount: FoundFilesCount, result: Result)
    }

    /**
     * Assigns each val exactly once; the single FileOperation instance is reused for every file in
     * this task.
     */
    init {
        mAppContext = context.applicationContext
       mFileOperation = FileOperation()
        mDeepRecoveryFiles = HashSet(deepRecoveryFiles)
        mFilterType = filterFileType


    }
}
