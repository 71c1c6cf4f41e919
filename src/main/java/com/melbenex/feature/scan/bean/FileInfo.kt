package com.melbenex.feature.scan.bean

import android.content.Context

import java.io.File

/**
 * A recoverable file whose fileType holds one FileType constant.
 */
interface FileInfo {
    fun getFile(context: Context?): File?

    /**
     * @see FileType
     * @see FileType.Image
     * @see FileType.Video
     * @see FileType.Audio
     * @see FileType.Document
     */
    @FileType.FileTypeId
    val fileType: Int

    val fileTypeExtension: String?
    val fileName: String?
}
