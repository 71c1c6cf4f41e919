/*
 * Keeps one scan's day-grouped results and found-file counts in a process-wide singleton, and
 * hands out per-type views that are built lazily from the full list and cached by FilterFileType.
 * setData must run before getFoundFilesCount, because the count is lateinit; setData and
 * releaseData both drop every cached view. removeData deletes files from the all-types list and
 * from the per-type views, which hold their own group objects. It lowers the photo, video and
 * audio counters only while editing the all-types list, so each removed file is counted once, and
 * it drops any group left empty.
 */
package com.melbenex.feature.scan.repository

import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FileType
import com.melbenex.feature.scan.bean.FilterFileType
import com.melbenex.feature.scan.bean.FoundFilesCount
import java.util.EnumMap

object DeepRecoveryDataHolder {
    /**
     * The full result, which filterData also caches under FilterFileType.None as the same list, so
     * removals through that cache edit this list directly.
     */
    private var mDataOfAllTypes: MutableList<DeepRecoveryFileGroup>? = null
    private lateinit var mFoundFilesCount: FoundFilesCount
    /**
     * A null entry means not built yet, so a filter whose result was null is rebuilt on the next
     * call.
     */
    private val filterCache = EnumMap<FilterFileType, MutableList<DeepRecoveryFileGroup>?>(FilterFileType::class.java)

    @Synchronized
    fun setData(data: MutableList<DeepRecoveryFileGroup>?, foundFilesCount: FoundFilesCount) {
        mDataOfAllTypes = data
        mFoundFilesCount = foundFilesCount
        // Cached views were derived from the previous data and would go stale if kept.
        filterCache.clear()
    }

    @Synchronized
    fun releaseData() {
        mDataOfAllTypes = null
        filterCache.clear()
    }

    /**
     * Throws UninitializedPropertyAccessException before the first setData; releaseData leaves
     * this count in place.
     */
    fun getFoundFilesCount(): FoundFilesCount {
        return mFoundFilesCount
    }

    /**
     * removeList = null, only filter & cache filtered
     */
    @Synchronized
    fun removeData(
        filterFileType: FilterFileType,
        removeList: MutableList<DeepRecoveryFileInfo>?
    ): MutableList<DeepRecoveryFileGroup>? {
        // Building the view first means an empty removeList still returns it, cached.
        val curFiles: MutableList<DeepRecoveryFileGroup>? = filterData(filterFileType)
        if (removeList.isNullOrEmpty()) {
            return curFiles
        }
        // Each branch returns the result of its last call, which is the list for the requested
        // filter.
        return if (filterFileType == FilterFileType.None) {
            // remove ALL types of files
            // firstly, remove the given removeList from TYPE cache (Photo/Video/Audio/Document)
            // secondly, remove the given removeList from ALL type cache
            removeFileInCache(filterData(FilterFileType.Photo), removeList)
            removeFileInCache(filterData(FilterFileType.Video), removeList)
            removeFileInCache(filterData(FilterFileType.Audio), removeList)
            removeFileInCache(filterData(FilterFileType.Document), removeList)
            removeFileInCache(filterData(FilterFileType.None), removeList, true)
        } else {
            // remove files with given file type ( Photo/Video/Audio )
            // firstly, remove the given removeList from ALL type cache
            // secondly, remove the given removeList from TYPE cache (Photo/Video/Audio)
            removeFileInCache(filterData(FilterFileType.None), removeList, true)
            removeFileInCache(filterData(filterFileType), removeList)
        }
    }

    /**
     * Each file is removed from the first group holding it only, then empty groups are swept out;
     * callers pass cached lists, so the edit is visible to later filterData calls.
     */
    private fun removeFileInCache(
        cache: MutableList<DeepRecoveryFileGroup>?,
        removeList: MutableList<DeepRecoveryFileInfo>?,
        updateCount: Boolean = false
    ): MutableList<DeepRecoveryFileGroup>? {
        if (cache.isNullOrEmpty()) {
            return cache
        }
        if (removeList.isNullOrEmpty()) {
            return cache
        }
        for (info in removeList) {
            for (group in cache) {
                if (group.files.remove(info)) {
                    if (updateCount) {
                        when (info?.fileType) {
                            FileType.Image -> --mFoundFilesCount.photosCount
                            FileType.Video -> --mFoundFilesCount.videosCount
                            FileType.Audio -> --mFoundFilesCount.audiosCount
                            // TODO: Document
                        }
                    }
                    break
                }
            }
        }

        // Walking backwards keeps removeAt from shifting unvisited indices: with file counts
        // [0,2,0], index 2 then index 0 go, leaving [2].
        for (index in cache.size - 1 downTo 0) {
            if (cache[index].files.isEmpty()) {
                cache.removeAt(index)
            }
        }
        return cache
    }

    /**
     * Copies, in day order, only the day groups that contain a matching file, with FileType.All
     * matching all files. For days A{image, video} and B{video} with Image, the result is
     * [A{image}] and a count of 1. It returns null when no data is set.
     */
    private fun getDataOfType(fileType: Int): DataOfType? {
        if (mDataOfAllTypes == null) {
            return null
        }
        var fileCountOfType = 0L
        val result: MutableList<DeepRecoveryFileGroup> = ArrayList(mDataOfAllTypes!!.size)
        for (dayGroup in mDataOfAllTypes!!) {
            var dayGroupData: DeepRecoveryFileGroup? = null
            for (fileInfo in dayGroup.files) {
                if (fileType != FileType.All && fileInfo.fileType != fileType) {
                    continue
                }
                if (dayGroupData == null) {
                    dayGroupData = DeepRecoveryFileGroup(dayGroup.day)
                }
                ++fileCountOfType
                dayGroupData.addFile(fileInfo)
            }
            if (dayGroupData != null) {
                result.add(dayGroupData)
            }
        }
        val type = DataOfType()
        type.groups = result
        type.fileCountOfType = fileCountOfType
        return type
    }

    /**
     * For None the stored list itself is returned, while type filters return new groups that share
     * the file objects, so removals must go through removeData to keep both in step.
     */
    fun filterData(filterFileType: FilterFileType): MutableList<DeepRecoveryFileGroup>? {
        var data = filterCache[filterFileType]
        if (data == null) {
            when (filterFileType) {
                FilterFileType.Photo -> data = getDataOfType(FileType.Image)?.groups
                FilterFileType.Video -> data = getDataOfType(FileType.Video)?.groups
                FilterFileType.Audio -> data = getDataOfType(FileType.Audio)?.groups
                FilterFileType.Document -> data = getDataOfType(FileType.Document)?.groups
                FilterFileType.None -> data = mDataOfAllTypes
            }
            filterCache[filterFileType] = data
        }
        return data
    }

    /**
     * The count is filled in, but filterData only reads groups.
     */
    class DataOfType {
        var groups: MutableList<DeepRecoveryFileGroup>? = null
        var fileCountOfType = 0L
    }
}
