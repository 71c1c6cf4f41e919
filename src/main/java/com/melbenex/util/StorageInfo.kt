/*
 * Mutable holder for a storage path's total and available sizes, defaulting to zero and null.
 */
package com.melbenex.util

/**
 * StorageUtils.checkIfExist rejects a path whose totalSize is not above zero.
 */
data class StorageInfo(
    var totalSize: Long = 0,
    var availableSize: Long = 0,
    var path: String? = null,
)
