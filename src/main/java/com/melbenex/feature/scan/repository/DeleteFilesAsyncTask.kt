/*
 * Deletes a fixed set of deep-recovery files on a background thread, publishes per-file progress,
 * and sends the deleted paths to the media scanner in batches. After the loop, the deleted entries
 * are removed from DeepRecoveryDataHolder under the task's filter type. The remaining groups and
 * the deleted files come back in a Result. Progress and completion reach the listener on the main
 * thread only if one is set when they fire.
 */
package com.melbenex.feature.scan.repository

import android.content.Context
import android.media.MediaScannerConnection
import android.os.AsyncTask

import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FilterFileType
import com.melbenex.feature.scan.bean.FoundFilesCount
import com.melbenex.util.delete

class DeleteFilesAsyncTask(
    context: Context,
    deepRecoveryFiles: Collection<DeepRecoveryFileInfo>,
    filterFileType: FilterFileType
) : AsyncTask<Void, Int, DeleteFilesAsyncTask.Result>() {
    /**
     * Application context taken from the caller's context, used only for the media scanner calls.
     */
    private val mAppContext: Context
    private val mDeepRecoveryFiles: Set<DeepRecoveryFileInfo>
    private val mFilterType: FilterFileType
    private var mListener: DeepRecoveryDeleteFilesListener? = null

    init {
        mAppContext = context.applicationContext
        mFilterType = filterFileType
        // Copying into a HashSet snapshots the input and drops duplicates, so the progress total
        // is the number of distinct files. The iteration order is not the input order.
        mDeepRecoveryFiles = HashSet(deepRecoveryFiles)
    }


    override fun doInBackground(vararg params: Void?): Result? {
        val fileInfos: MutableList<DeepRecoveryFileInfo> = ArrayList()
        val deletedFilePaths: MutableList<String> = ArrayList()
        var deletedCount = 0
        for (fileInfo in mDeepRecoveryFiles) {
            // Counted before the delete attempt, so failed deletions still advance progress; three
            // files report 1, 2, 3.
            deletedCount++
            if (delete(fileInfo.file)) {
                fileInfos.add(fileInfo)
                deletedFilePaths.add(fileInfo.file.absolutePath)
                // Pending paths are handed to the media scanner in batches
                if (deletedFilePaths.size >= 100) {
                    MediaScannerConnection.scanFile(
                        mAppContext, deletedFilePaths.toTypedArray(),
                        null, null
                    )
                    // Example: 250 successful deletions trigger scans of 100 and 100 here, and the
                    // last 50 paths go in the call after the loop.
                    deletedFilePaths.clear()
                }
            }
            publishProgress(deletedCount)
        }
        if (fileInfos.isNotEmpty()) {
            MediaScannerConnection.scanFile(mAppContext, deletedFilePaths.toTypedArray(), null, null)
        }
        // removeData receives only the files whose deletion succeeded; a null return becomes an
        // empty group list.
        return Result(
            DeepRecoveryDataHolder.removeData(mFilterType, fileInfos) ?: emptyList(),
            fileInfos
        )
    }
    override fun onProgressUpdate(vararg values: Int?) {
        if (values[0] != null) {
            val progress = values[0] ?: 0
            if (mListener != null) {
                // Total is the distinct file count from the set, and progress is the number of
                // files processed so far.
                mListener?.onDeleteFilesProgressUpdate(mDeepRecoveryFiles.size.toLong(), progress.toLong())
            }
        }
    }

    override fun onPostExecute(result: Result) {
        if (mListener != null) {
            // The found-files count is read here, after removeData has already run in
            // doInBackground.
            mListener?.onDeleteFilesComplete(DeepRecoveryDataHolder.getFoundFilesCount(), result)
        }
    }

    fun setDeepRecoveryDeleteFilesListener(listener: DeepRecoveryDeleteFilesListener?) {
        mListener = listener
    }

    interface DeepRecoveryDeleteFilesListener {
        fun onDeleteFilesStart(fileCount: Long)
        fun onDeleteFilesProgressUpdate(total: Long, progress: Long)
        fun onDeleteFilesComplete(foundFilesCount: FoundFilesCount, result: Result)

    }

    data class Result(
        val groups: List<DeepRecoveryFileGroup>,
        val deletedFiles: List<DeepRecoveryFileInfo>
    )

}
