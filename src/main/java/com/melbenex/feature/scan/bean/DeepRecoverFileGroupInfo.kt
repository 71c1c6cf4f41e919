/*
 * Pairs the grouped list items for the adapter with the per-category found-file counts.
 */
package com.melbenex.feature.scan.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

data class DeepRecoverFileGroupInfo(
    val groups: MutableList<MultiItemEntity>,
    val foundFilesCount: FoundFilesCount
)
