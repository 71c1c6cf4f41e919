/*
 * Running found-file totals per media category, mutable so scans can update them.
 */
package com.melbenex.feature.scan.bean

data class FoundFilesCount(
    var photosCount: Long,
    var videosCount: Long,
    var audiosCount: Long,
    var documentCount: Long
)
