/*
 * Builds the fixed rows of the about screen in display order: current version, user agreement,
 * privacy policy.
 */
package com.melbenex.feature.setting.about

import android.content.Context
import com.melbenex.R
import com.melbenex.base.viewmodel.BaseViewModel
import com.melbenex.feature.web.WebActivity
import com.melbenex.util.CommonUtils
import javax.inject.Inject

class AboutViewModel @Inject constructor(): BaseViewModel() {

    /**
     * Only the version row carries extra text, the version name, and it has no click action. The
     * other two rows each open a web page in WebActivity, using the given context, when clicked.
     */
    fun initFunctionItemList(context: Context): List<AboutFunctionAdapter.AdapterItem> {
        return mutableListOf<AboutFunctionAdapter.AdapterItem>().apply {
            add(AboutFunctionAdapter.AdapterItem(R.string.current_version, CommonUtils.getVersionName()))
            add(AboutFunctionAdapter.AdapterItem(R.string.user_agreement) {
                WebActivity.start(context, "https://docs.example/doc/user-agreement", false)
            })
            add(AboutFunctionAdapter.AdapterItem(R.string.privacy_policy) {
                WebActivity.start(context, "https://docs.example/doc/privacy-policy", false)
            })
        }
    }

    override fun release() {

    }

}
