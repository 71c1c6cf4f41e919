/*
 * Exposes to the main screen the pro-status, foreground key-check and downgrade LiveData of one
 * MainProHelper, forwards license calls to it and hands out the category list; observeLifecycle
 * must be called for the helper to receive lifecycle events.
 */
package com.melbenex.feature.main

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject

class MainViewModel @Inject constructor() : ViewModel() {
    /**
     * Owned by this view model alone; the three LiveData fields below are read from it once, at
     * construction.
     */
    private val mMainProHelper: MainProHelper = MainProHelper()
    val proStatus: LiveData<MainProHelper.ProStatus> = mMainProHelper.getProStatus()
    val checkProKeyForegroundedStatus: LiveData<MainProHelper.ICheckProKeyForegroundedStatus> =
        mMainProHelper.getCheckProKeyForegroundedStatus()
    val downgradeInfo: LiveData<MainProHelper.DowngradeInfo> = mMainProHelper.getDowngradeInfo()

    fun initFileCategoryItemList(): MutableList<MainFileCategoryAdapter.AdapterItem> {
        return MainFileCategoryHelper.initFileCategoryItemList()
    }

    fun observeLifecycle(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(mMainProHelper)
    }

    fun checkLicense() {
        mMainProHelper.checkLicense()
    }

    fun checkProKeyForegrounded() {
        mMainProHelper.checkProKeyForegrounded()
    }

    fun testLicense() {
        mMainProHelper.testLicense()
    }
}
