package com.melbenex.application.delegate

import android.app.Application
import com.melbenex.data.local.sp.GlobalConfigController

/**
 * Records when and with which version the app was first installed; remote config conditions and
 * CommonUtils.isFreshUser read these values.
 */
class VersionsAppDelegate : ApplicationDelegate {

    override fun onCreate(app: Application) {}

    override fun onFreshInstall(app: Application, currentVersionCode: Int) {
        GlobalConfigController.installTime = System.currentTimeMillis()
        GlobalConfigController.freshInstallVersionCode = currentVersionCode
    }

    override fun onUpgrade(app: Application, oldVersionCode: Int, currentVersionCode: Int) {}

    override fun onPostCreate(app: Application) {}
}
