package com.melbenex.feature.scan.bean

/**
 * One storage volume: its kind and the absolute path of its root.
 */
class StorageData(val storageType: StorageType, val storagePath: String)
