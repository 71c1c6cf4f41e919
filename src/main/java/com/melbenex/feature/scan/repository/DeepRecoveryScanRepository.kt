/*
 * Runs the deep recovery scan, file recovery, deletion and filtering as parallel background tasks,
 * and passes each task's listener callbacks on to LiveData through postValue. Each start method
 * first detaches the listener from the previous task of the same kind and cancels that task before
 * starting a new one. During a scan, every found file is added either to groupDateMap, where it is
 * grouped by day, or to the document list. A sorted snapshot of that collection is posted after
 * each addition. Both collections are guarded by the repository's own monitor, and stopScan clears
 * them. When a scan finishes, the full group list goes to DeepRecoveryDataHolder.
 */
package com.melbenex.feature.scan.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.melbenex.data.bean.Document
import com.melbenex.data.bean.Resource
import com.melbenex.feature.scan.ScanDocumentAdapter
import com.melbenex.feature.scan.ScanFileAdapter
import com.melbenex.feature.scan.bean.DeepRecoverFileGroupInfo
import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FileType
import com.melbenex.feature.scan.bean.FilterFileType
import com.melbenex.feature.scan.bean.FoundFilesCount
import com.melbenex.feature.scan.bean.ScanConstraintCondition
import com.melbenex.util.AsyncTaskHighPriority
import com.melbenex.util.getDayOfTime
import com.melbenex.util.RecoveryFileUtils
import java.util.TreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class DeepRecoveryScanRepository {
    private val mMainScope: CoroutineScope by lazy { MainScope() }
    /**
     * One task reference per kind; starting a new operation of that kind overwrites it after the
     * old task has been cancelled.
     */
    private var mDeepRecoveryScanAsyncTask: DeepRecoveryScanAsyncTask? = null
    private var mRecoverFilesAsyncTask: RecoverFilesAsyncTask? = null
    private var mFilterFilesAsyncTask: FilterFilesAsnycTask? = null
    private var mDeleteFilesAsyncTask: DeleteFilesAsyncTask? = null

    // For the normal file pages
    val groupDateMap = TreeMap<ScanFileAdapter.DateAdapterItem, MutableList<ScanFileAdapter.ContentAdapterItem>>()

    // For the documents page
    private val mDocumentAdapterItemList = arrayListOf<ScanDocumentAdapter.AdapterItem>()

    /**
     * postValue can be called from any thread and delivers on the main thread. If several posts
     * arrive before delivery, observers see only the latest one.
     */
    private val _scannedFilesCount by lazy { MutableLiveData<Long>() }
    val scannedFilesCount: LiveData<Long> get() = _scannedFilesCount

    private val _deepRecoverFileGroupInfo by lazy { MutableLiveData<Resource<DeepRecoverFileGroupInfo, String>>() }
    val deepRecoverFileGroupInfo: LiveData<Resource<DeepRecoverFileGroupInfo, String>> get() = _deepRecoverFileGroupInfo

    private val _scanDocumentItems by lazy { MutableLiveData<ScanDocumentInfo>() }
    /**
     * Pairs a copy of the document list with the counts reported by the same callback.
     */
    data class ScanDocumentInfo(val itemList: List<ScanDocumentAdapter.AdapterItem>, val foundFilesCount: FoundFilesCount)
    val scanDocumentItems:LiveData<ScanDocumentInfo> get() = _scanDocumentItems


    private val _foundFilesCount by lazy { MutableLiveData<FoundFilesCount>() }
    val foundFilesCount: LiveData<FoundFilesCount> get() = _foundFilesCount

    private val _recoveredFiles by lazy { MutableLiveData<Resource<RecoverFilesAsyncTask.Result, String>>() }
    val recoveredFiles: LiveData<Resource<RecoverFilesAsyncTask.Result, String>>
        get() = _recoveredFiles

    private val _deletedFiles by lazy { MutableLiveData<Resource<DeleteFilesAsyncTask.Result, String>>() }
    val deletedFiles: LiveData<Resource<DeleteFilesAsyncTask.Result, String>>
        get() = _deletedFiles

    private val _filteredData by lazy { MutableLiveData<Resource<List<DeepRecoveryFileGroup>, String>>() }
    val filteredData: LiveData<Resource<List<DeepRecoveryFileGroup>, String>> get() = _filteredData

    /**
     * stopScan runs first so the previous scan's items are cleared and its listener detached
     * before the new task starts adding items.
     */
    fun scan(condition: ScanConstraintCondition) {
        stopScan()
        mDeepRecoveryScanAsyncTask =
            DeepRecoveryScanAsyncTask(condition).also {
                it.setDeepScanAsyncTaskListener(mListener)
                AsyncTaskHighPriority.executeParallel(it)
            }
    }

    fun stopScan() {
        // The listener is removed before cancelling, so the old task no longer has a listener to
        // report to.
        mDeepRecoveryScanAsyncTask?.setDeepScanAsyncTaskListener(null)
        mDeepRecoveryScanAsyncTask?.cancel(true)
        // This locks the same monitor as the @Synchronized adders, so clearing cannot interleave
        // with an insertion running on the scan task's callback thread.
        synchronized(this) {
            groupDateMap.clear()
            mDocumentAdapterItemList.clear()
        }
    }

    fun recoverDeepRecoveryFiles(
        context: Context,
        selectedFiles: Collection<DeepRecoveryFileInfo>,
        filterFileType: FilterFileType
    ) {
        stopRecovery()
        // The application context is passed so the task holds no Activity-scoped context.
        mRecoverFilesAsyncTask = RecoverFilesAsyncTask(
            context.applicationContext,
            selectedFiles,
            filterFileType
        ).also {
            it.setDeepRecoveryRecoverFilesListener(mRecoverFilesListener)
            AsyncTaskHighPriority.executeParallel(it)
        }
    }

    fun stopRecovery() {
        mRecoverFilesAsyncTask?.setDeepRecoveryRecoverFilesListener(null)
        mRecoverFilesAsyncTask?.cancel(true)
    }

    /**
     * A new filter supersedes any running one, which is detached and cancelled inline instead of
     * through a stop method.
     */
    fun filterData(fileType: FilterFileType) {
        mFilterFilesAsyncTask?.setFilterFilesAsnycTaskListener(null)
        mFilterFilesAsyncTask?.cancel(true)
        mFilterFilesAsyncTask = FilterFilesAsnycTask(fileType)
        mFilterFilesAsyncTask?.also {
            it.setFilterFilesAsnycTaskListener(mFilterFilesAsyncTaskListener)
            AsyncTaskHighPriority.executeParallel(it)
        }
    }

    fun deleteFiles(
        context: Context,
        selectedFiles: Collection<DeepRecoveryFileInfo>,
        filterFileType: FilterFileType
    ) {
        stopDelete()
        mDeleteFilesAsyncTask = DeleteFilesAsyncTask(context, selectedFiles, filterFileType).also {
            it.setDeepRecoveryDeleteFilesListener(mDeepRecoveryDeleteFilesListener)
            AsyncTaskHighPriority.executeParallel(it)
        }
    }

    fun stopDelete() {
        mDeleteFilesAsyncTask?.setDeepRecoveryDeleteFilesListener(null)
        mDeleteFilesAsyncTask?.cancel(true)
    }

    /**
     * Cancels the lazily created main coroutine scope; the background tasks are stopped only by
     * their own stop methods.
     */
    fun release() {
        mMainScope.cancel()
    }

    private val mListener by lazy {
        object : DeepRecoveryScanAsyncTask.DeepRecoveryScanListener {
            override fun onDeepRecoveryScanStart() {
            }

            /**
             * Forwards the running count of files examined, separate from the found-file counts.
             */
            override fun onScannedFiles(fileCount: Long) {
                _scannedFilesCount.postValue(fileCount)
            }

            override fun onUpdateDeepRecoveryFiles(
                deepRecoveryFiles: List<DeepRecoveryFileGroup>,
                deepRecoveryFileInfo: DeepRecoveryFileInfo,
                foundFileCount: FoundFilesCount
            ) {
                // File type 16 marks document files
                if (deepRecoveryFileInfo.fileType == FileType.Document) {
                    // Documents go to their own LiveData. Each found document re-posts the entire
                    // sorted list, not just the new item.
                    _scanDocumentItems.postValue(
                        ScanDocumentInfo(
                            addDocumentItem(deepRecoveryFileInfo),
                            foundFileCount
                        )
                    )
                } else {
                    // Any other type is posted as a running Resource that carries the whole
                    // flattened date-grouped list.
                    _deepRecoverFileGroupInfo.postValue(
                        Resource.running(
                            DeepRecoverFileGroupInfo(
                                addFileItem(deepRecoveryFileInfo), foundFileCount
                            )
                        )
                    )
                }
            }

            override fun onDeepRecoveryScanComplete(
                deepRecoveryFiles: List<DeepRecoveryFileGroup>,
                foundFileCount: FoundFilesCount,
                isCancelled: Boolean
            ) {
                // A cancelled scan posts cancelled and stores nothing, so DeepRecoveryDataHolder
                // keeps whatever it held before.
                if (isCancelled) {
                    _deepRecoverFileGroupInfo.postValue(Resource.cancelled())
                } else {
                    // Update the list holding the recovered files globally
                    val files = deepRecoveryFiles.toMutableList()
                    // On success the final groups are stored only in DeepRecoveryDataHolder. The
                    // posted succeed Resource carries an empty list and just the counts.
                    DeepRecoveryDataHolder.setData(files, foundFileCount)
                    _deepRecoverFileGroupInfo.postValue(
                        Resource.succeed(
                            DeepRecoverFileGroupInfo(
                                arrayListOf(),
                                foundFileCount
                            )
                        )
                    )
                }
            }
        }
    }

    private val mRecoverFilesListener by lazy {
        object : RecoverFilesAsyncTask.DeepRecoveryRecoverFilesListener {
            override fun onRecoverFilesStart(fileCount: Long) {

            }

            override fun onRecoverFilesProgressUpdate(total: Long, progressed: Long) {

            }

            override fun onRecoverFilesComplete(
                foundFilesCount: FoundFilesCount,
                result: RecoverFilesAsyncTask.Result
            ) {
                // Updated counts are posted before the result, so both LiveData get new values
                // from one completion.
                _foundFilesCount.postValue(foundFilesCount)
                _recoveredFiles.postValue(Resource.succeed(result))
            }
        }
    }

    /**
     * Unlike the scan and recovery listeners, this listener and the filter listener are created
     * eagerly with the repository.
     */
    private val mDeepRecoveryDeleteFilesListener =
        object : DeleteFilesAsyncTask.DeepRecoveryDeleteFilesListener {
            override fun onDeleteFilesStart(fileCount: Long) {

            }

            override fun onDeleteFilesProgressUpdate(total: Long, progressed: Long) {

            }

            override fun onDeleteFilesComplete(
                foundFilesCount: FoundFilesCount,
                result: DeleteFilesAsyncTask.Result
            ) {
                _foundFilesCount.postValue(foundFilesCount)
                _deletedFiles.postValue(Resource.succeed(result))
            }
        }

    private val mFilterFilesAsyncTaskListener =
        object : FilterFilesAsnycTask.FilterFilesAsyncTaskListener {
            override fun onFilterComplete(filesGroup: List<DeepRecoveryFileGroup>) {
                _filteredData.postValue(Resource.succeed(filesGroup))
            }
        }

    /**
     * Matches a file to a date header by comparing each key's initialDayTime with getDayOfTime of
     * the file's lastModified, a linear search over the keys. For example, two files modified at
     * different hours of the same day resolve to the same key, so the second joins the first's
     * list and that list is re-sorted.
     */
    @Synchronized
    private fun addFileItem(deepRecoveryFileInfo: DeepRecoveryFileInfo): MutableList<MultiItemEntity> {
        var dateAdapterItem: ScanFileAdapter.DateAdapterItem? = null
        for (entry in groupDateMap.entries) {
            if (entry.key.initialDayTime == getDayOfTime(deepRecoveryFileInfo.file.lastModified())) {
                dateAdapterItem = entry.key
                break
            }
        }
        val contentAdapterItem =
            ScanFileAdapter.ContentAdapterItem(RecoveryFileUtils.createRecoveryFile(deepRecoveryFileInfo))

        val contentAdapterItems = arrayListOf<ScanFileAdapter.ContentAdapterItem>()
        if (dateAdapterItem != null) {
            val adapterItems = groupDateMap[dateAdapterItem]
            // A matched key normally maps to a list; the other branch only runs if the key is
            // mapped to null.
            if (adapterItems != null) {
                adapterItems.add(contentAdapterItem)
                adapterItems.sort()
            } else {
                contentAdapterItems.add(contentAdapterItem)
                contentAdapterItems.sort()
                groupDateMap[dateAdapterItem] = contentAdapterItems
            }
        } else {
            // A new header is built from the raw lastModified value; its initialDayTime is what
            // later files are matched against.
            dateAdapterItem =
                ScanFileAdapter.DateAdapterItem(deepRecoveryFileInfo.file.lastModified())
            contentAdapterItems.add(contentAdapterItem)
            contentAdapterItems.sort()
            groupDateMap[dateAdapterItem] = contentAdapterItems
        }

        // Rebuilds a new flat list on every call: each header is followed by its items, with
        // headers in TreeMap key order. The cost grows with all items found so far.
        val result = arrayListOf<MultiItemEntity>()
        for (entry in groupDateMap.entries) {
            result.add(entry.key)
            for (item in entry.value) {
                result.add(item)
            }
        }
        return result
    }

    @Synchronized
    private fun addDocumentItem(deepRecoveryFileInfo: DeepRecoveryFileInfo): List<ScanDocumentAdapter.AdapterItem> {
        // The cast throws ClassCastException if createRecoveryFile returns something other than a
        // Document for this file.
        mDocumentAdapterItemList.add(
            ScanDocumentAdapter.AdapterItem(RecoveryFileUtils.createRecoveryFile(deepRecoveryFileInfo) as Document)
        )
        mDocumentAdapterItemList.sort()
        // A copy is returned so the posted list does not change when later documents are added.
        return mDocumentAdapterItemList.toList()
    }
}
