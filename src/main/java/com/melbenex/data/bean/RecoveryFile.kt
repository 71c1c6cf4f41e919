/*
 * Base for recoverable file records: the constructor values back the IRecoveryFile getters
 * directly, so subclasses override the open properties and inherit this interface mapping.
 */
package com.melbenex.data.bean

import com.melbenex.constants.RecoveryFileConstants.FileCategoryIdDef

abstract class RecoveryFile(
        @FileCategoryIdDef open val categoryId: Int,
        open val path: String,
        open val size: Long,
        open val date: Long
) : IRecoveryFile {

    override val fileCategoryId: Int
        @FileCategoryIdDef
        get() = categoryId

    override val filePath: String
        get() = path

    override val fileSize: Long
        get() = size

    override val fileModifiedDate: Long
        get() = date


}
