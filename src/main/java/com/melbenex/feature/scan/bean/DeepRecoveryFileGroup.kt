/*
 * Keeps one day's files in a single list ordered newest first by last-modified time. addFile finds
 * each file's sorted place, and the companion can copy a set of groups so that each copy owns a
 * separate list.
 */
package com.melbenex.feature.scan.bean

/**
 * Files of one day, kept sorted by last-modified time, newest first.
 */
class DeepRecoveryFileGroup(val day: Long) {
    private var mFiles: MutableList<DeepRecoveryFileInfo> = ArrayList()

    /**
     * The live list, not a copy.
     */
    val files: MutableList<DeepRecoveryFileInfo>
        get() = mFiles

    /**
     * Checks both ends first, so files that arrive already in order are placed without a search.
     * Each comparison reads lastModified() from the file system again.
     */
    fun addFile(file: DeepRecoveryFileInfo) {
        if (mFiles.isEmpty()) {
            mFiles.add(file)
            return
        }
        val ts = file.file.lastModified()
        mFiles.apply {
            when {
                ts >= this[0].file.lastModified() -> {
                    add(0, file)
                }
                ts <= this[mFiles.size - 1].file.lastModified() -> {
                    add(file)
                }
                else -> {
                    // Binary search over a descending list: a newer ts moves left and an equal or
                    // older one moves right, so lo ends at the first entry strictly older than ts.
                    // For example, with times [50,40,30,20] and ts 35, mid 1 (40) sets lo to 2,
                    // then mid 2 (30) sets hi to 1, so the file goes in at 2.
                    var lo = 0
                    var hi = mFiles.size - 1
                    while (lo <= hi) {
                        val mid = (hi + lo) / 2
                        val compare = ts.compareTo(this[mid].file.lastModified())
                        if (compare > 0) {
                            hi = mid - 1
                        } else {
                            lo = mid + 1
                        }
                    }
                    add(lo, file)
                }
            }
        }
    }

    private fun setFiles(files: MutableList<DeepRecoveryFileInfo>) {
        mFiles = files
    }

    companion object {
        /**
         * Each copy gets its own ArrayList, so adding files to a copy leaves the source group
         * unchanged, but both lists hold the same DeepRecoveryFileInfo objects.
         */
        fun cloneDeepRecoveryFileGroups(groups: List<DeepRecoveryFileGroup>): List<DeepRecoveryFileGroup> {
            val result: MutableList<DeepRecoveryFileGroup> =
                ArrayList(groups.size)
            for (group in groups) {
                val item = DeepRecoveryFileGroup(group.day)
                item.setFiles(ArrayList(group.files))
                result.add(item)
            }
            return result
        }
    }
}
