/*
 * Starts up process-wide services in a fixed order. attachBaseContext registers log tags before
 * anything else runs. onCreate then stores the singleton, sets up event tracking, logging and
 * crash reporting, and runs the application delegates. The delegates get onCreate, then the
 * fresh-install or upgrade hook, then onPostCreate. mDelegates is the state that
 * dispatchFreshInstallAndUpgradeEvent fills and the later onPostCreate loop reads, so that method
 * has to run first. The stored version code in GlobalConfigController decides which install hook
 * fires.
 */
package com.melbenex

import android.app.Application
import android.content.Context
import android.util.Log

import com.melbenex.application.delegate.ApplicationDelegate
import com.melbenex.application.delegate.CommonAppDelegate
import com.melbenex.application.delegate.VersionsAppDelegate
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.util.ChannelController
import com.melbenex.util.CommonUtils
import com.melbenex.util.CrashHandler
import com.melbenex.util.Log4PeriodAnalysis
import com.melbenex.util.LogManager
import com.welvelix.common.CoreLibThLogRegister
import com.welvelix.common.ThinkCrashlytics
import com.welvelix.common.permissionguide.PermissionGuideThLogRegister
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.track.EasyTracker
import com.welvelix.common.track.handler.UmengChinaTrackHandler
import com.welvelix.common.track.handler.UmengCrashlytics

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class MainApplication : Hilt_MainApplication() {

    /**
     * Null until dispatchFreshInstallAndUpgradeEvent fills it; onCreate calls that method before
     * the onPostCreate loop, so the loop sees the list.
     */
    private var mDelegates: MutableList<ApplicationDelegate>? = null

    /**
     * These registrations run before onCreate, so they are in place before any tracking or logger
     * setup.
     */
    protected override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        AppThLogRegister.register()
        CoreLibThLogRegister.register()
        PermissionGuideThLogRegister.register()
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that MainApplication.application works for everything called afterwards;
        // reading it before this line throws, because the property is lateinit.
        instance = this

        initEasyTrack()

        initLogger()

        // Each exception the crash reporter receives is forwarded to the tracking library's
        // exception log, which was initialised just above.
        ThinkCrashlytics.getInstance().init { e ->
            UmengCrashlytics.logException(this@MainApplication, e)
        }

        dispatchFreshInstallAndUpgradeEvent()

        // The callback only logs the outcome; onCreate carries on to the delegates either way.
        RemoteConfigController.refresh { success ->
            if (success) {
                Log.d("MainApplication", "Succeed to refresh remote config")
            } else {
                Log.e("MainApplication", "Failed to refresh remote config")
            }
        }

        // onPostCreate runs only after every delegate has had its onCreate and its install or
        // upgrade hook.
        if (mDelegates != null) {
            for (delegate in mDelegates!!) {
                delegate.onPostCreate(this)
            }
        }

        // The mode is set on the singleton before refresh() is called, so that refresh runs with
        // force mode on.
        AppRemoteConfigController.getInstance().setForceRefreshMode(this, true)
        AppRemoteConfigController.getInstance().refresh()
    }

    private fun dispatchFreshInstallAndUpgradeEvent() {
        mDelegates = ArrayList()
        mDelegates!!.add(CommonAppDelegate())
        mDelegates!!.add(VersionsAppDelegate())

        for (delegate in mDelegates!!) {
            delegate.onCreate(this)
        }

        // On a fresh install the delegates receive the current version, which is then stored so
        // later launches compare against it.
        if (GlobalConfigController.isFreshInstall) {
            Log.d("MainApplication", "Fresh install")

            val currentVersionCode = CommonUtils.getVersionCode()
            for (delegate in mDelegates!!) {
                delegate.onFreshInstall(this, currentVersionCode)
            }

            GlobalConfigController.versionCode = currentVersionCode

        } else {
            val oldVersionCode = GlobalConfigController.versionCode
            val currentVersionCode = CommonUtils.getVersionCode()
            // Upgrade hooks fire only when the running version is higher than the stored one; for
            // example, stored 10 and current 12 gives onUpgrade(this, 10, 12), while an equal
            // version fires nothing.
            if (currentVersionCode > oldVersionCode) {
                for (delegate in mDelegates!!) {
                    delegate.onUpgrade(this, oldVersionCode, currentVersionCode)
                }
            }
        }
    }

    private fun initEasyTrack() {
        val builder = EasyTracker.InitConfigBuilder()
        builder.setApplication(this)
        // A single handler is registered; it receives the channel name recorded on first open.
        builder.addHandlers(
            UmengChinaTrackHandler(
                this,
                "5b46e6398f4a9d23f4000218",
                ChannelController.getFirstOpenChannel(this).name
            )
        )
        EasyTracker.getInstance().init(builder.build())
    }

    private fun initLogger() {
        LogManager.init(this)

        // The flag is only ever switched on here, never off.
        if (GlobalConfigController.isPeriodAnalyzeLogEnabled) {
            Log4PeriodAnalysis.sEnabled = true
        }

        CrashHandler.getInstance().init()
    }

    companion object {

        /**
         * Volatile, so a thread reading the singleton sees the value written in onCreate.
         */
        @Volatile
        private lateinit var instance: MainApplication

        val application: Application
            get() = instance

    }
}
