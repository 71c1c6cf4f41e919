/*
 * Receives scan progress and tells the scan whether to stop.
 */
package com.melbenex.feature.scan.bean

interface ProgressListener {
    fun updateProgress(current: Long, max: Long)
    val isCancelled: Boolean
}
