/*
 * Builds the fixed list of file categories offered on the main screen, each pairing a category id
 * with an icon and a name resource, for MainFileCategoryAdapter to render.
 */
package com.melbenex.feature.main

import com.melbenex.R

object MainFileCategoryHelper {

    /**
     * Returns a new list on each call, so a caller may add, remove or reorder entries without
     * affecting other callers; the order of the adds is the display order, not id order (2, 1, 3,
     * 7, 9, 8).
     */
    fun initFileCategoryItemList(): MutableList<MainFileCategoryAdapter.AdapterItem> {
        val fileCategoryItemList = mutableListOf<MainFileCategoryAdapter.AdapterItem>()
        fileCategoryItemList.add(
            MainFileCategoryAdapter.AdapterItem(
                2,
                R.drawable.ic_main_video,
                R.string.main_file_category_video,
            )
        )
        fileCategoryItemList.add(
            MainFileCategoryAdapter.AdapterItem(
                1,
                R.drawable.ic_main_audio,
                R.string.main_file_category_audio,
            )
        )
        fileCategoryItemList.add(
            MainFileCategoryAdapter.AdapterItem(
                3,
                R.drawable.ic_main_document,
                R.string.main_file_category_document,
            )
        )
        // The last three entries use the app_ icon set and carry ids 7, 9 and 8, in that order.
        fileCategoryItemList.add(
            MainFileCategoryAdapter.AdapterItem(
                7,
                R.drawable.ic_main_app_photo,
                R.string.main_file_category_wechat_photo,
            )
        )
        fileCategoryItemList.add(
            MainFileCategoryAdapter.AdapterItem(
                9,
                R.drawable.ic_main_app_video,
                R.string.main_file_category_wechat_video,
            )
        )
        fileCategoryItemList.add(
            MainFileCategoryAdapter.AdapterItem(
                8,
                R.drawable.ic_main_app_audio,
                R.string.main_file_category_wechat_audio,
            )
        )
        return fileCategoryItemList
    }
}
