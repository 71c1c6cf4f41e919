/*
 * Runs DeepRecoveryDataHolder.filterData for one FilterFileType on a background thread and hands
 * the groups to an optional listener on the main thread; a null result from the holder becomes an
 * empty list.
 */
package com.melbenex.feature.scan.repository

import android.os.AsyncTask

import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.FilterFileType

class FilterFilesAsnycTask(
    private val filterFileType:FilterFileType
) : AsyncTask<Void, Any, List<DeepRecoveryFileGroup>>() {

    private var mListener: FilterFilesAsyncTaskListener? = null

    override fun doInBackground(vararg params: Void?): List<DeepRecoveryFileGroup>? {
        return DeepRecoveryDataHolder.filterData(filterFileType) ?: emptyList()
    }

    override fun onPostExecute(result: List<DeepRecoveryFileGroup>) {
        // If no listener is set by the time the task finishes, the result is dropped.
        if (mListener != null) {
            mListener!!.onFilterComplete(result)
        }
    }
    interface FilterFilesAsyncTaskListener {
        fun onFilterComplete(deepRecoveryFileGroups: List<DeepRecoveryFileGroup>)
    }
    fun setFilterFilesAsnycTaskListener(filterFilesAsyncTaskListener: FilterFilesAsyncTaskListener?) {
        mListener = filterFilesAsyncTaskListener
    }
}
