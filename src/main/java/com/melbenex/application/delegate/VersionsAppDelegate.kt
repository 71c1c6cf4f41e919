package com.melbenex.application.delegate

import android.app.Application
import com.melbenex.data.local.sp.GlobalConfigController
import kotlin.random.Random

/**
 * Records when and with which version the app was first installed, the user's fixed random number
 * (remote config ranges such as "dataA[1,50]" pick by it), and the version an upgrade came from;
 * remote config conditions and CommonUtils.isFreshUser read these values.
 */
class VersionsAppDelegate : ApplicationDelegate {

    override fun onCreate(app: Application) {}

    override fun onFreshInstall(app: Application, currentVersionCode: Int) {
        GlobalConfigController.installTime = System.currentTimeMillis()
        GlobalConfigController.freshInstallVersionCode = currentVersionCode
        GlobalConfigController.userRandomNumber = Random.nextInt(1, 101)
    }

    /**
     * Saves the new code, so that the next launch compares against it and upgrades only once.
     */
    override fun onUpgrade(app: Application, oldVersionCode: Int, currentVersionCode: Int) {
        GlobalConfigController.lastVersionCode = oldVersionCode
        GlobalConfigController.versionCode = currentVersionCode
    }

    override fun onPostCreate(app: Application) {}
}
