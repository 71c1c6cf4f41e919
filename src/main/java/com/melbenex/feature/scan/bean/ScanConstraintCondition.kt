/*
 * Describes one scan request: the category id, the format category, and the optional size limit,
 * path filter and root directory. filterSize defaults to -1, and extraFilter and scanRootDir
 * default to null.
 */
package com.melbenex.feature.scan.bean

import com.melbenex.constants.RecoveryFileConstants

data class ScanConstraintCondition(
    @RecoveryFileConstants.ScanFileCategoryIdDef
    val scanCategoryId: Int,
    val formatCategoryId: String,
    val filterSize: Long = -1,
    val extraFilter: Filter? = null,
    val scanRootDir:String? = null
) {
    /**
     * Decides for each file path whether it passes.
     */
    interface Filter {
        fun filter(filePath: String): Boolean
    }
}
