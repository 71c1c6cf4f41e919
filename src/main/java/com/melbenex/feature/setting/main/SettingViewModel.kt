/*
 * Builds the ordered list of setting rows, each pairing an icon and label with a lambda that opens
 * the rate dialog, scan settings, the about screen or a feedback email. The lambdas capture the
 * activity passed in, so the list belongs to that activity instance and should not outlive it.
 * Rows show in the order they are added.
 */
package com.melbenex.feature.setting.main

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.melbenex.R
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.feature.setting.about.AboutActivity
import com.melbenex.feature.setting.scan.main.ScanSettingActivity
import com.melbenex.util.sendFeedbackEmail
import javax.inject.Inject

class SettingViewModel @Inject constructor() : ViewModel() {
    /**
     * Returns a new mutable list on each call; nothing is cached in the view model, so each call
     * gives fresh lambdas bound to the given activity.
     */
    fun initModuleItemList(activity: FragmentActivity): MutableList<SettingModuleAdapter.AdapterItem> {
        return mutableListOf<SettingModuleAdapter.AdapterItem>().apply {
            add(
                SettingModuleAdapter.AdapterItem(
                    R.drawable.ic_vector_rate,
                    R.string.setting_name_rate
                ) {
                    RateDialogFragment.show(activity)
                }
            )
            add(
                SettingModuleAdapter.AdapterItem(
                    R.drawable.ic_setting_scan,
                    R.string.setting_name_scan
                ) {
                    ScanSettingActivity.start(activity)
                }
            )
            add(
                SettingModuleAdapter.AdapterItem(
                    R.drawable.ic_setting_about,
                    R.string.setting_name_about
                ) {
                    AboutActivity.start(activity)
                }
            )
            add(
                SettingModuleAdapter.AdapterItem(
                    R.drawable.ic_setting_contact,
                    R.string.setting_name_contact
                ) {
                    sendFeedbackEmail(activity)
                }
            )
        }
    }
}
