package com.melbenex.data.bean

import android.os.Parcelable
import com.melbenex.constants.RecoveryFileConstants.FileCategoryIdDef

/**
 * A found file as the scan list, the previews and recovery see it. Parcelable, so it can be put
 * in an Intent.
 */
interface IRecoveryFile : Parcelable {

    @get:FileCategoryIdDef
    val fileCategoryId: Int

    val filePath: String

    val fileSize: Long

    val fileModifiedDate: Long

    /**
     * Format id such as "JPG" or "MP3".
     */
    val fileFormatCategoryId: String
}
