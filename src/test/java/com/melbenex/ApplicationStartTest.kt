/*
 * Robolectric tests of the manifest's application. The first test checks that starting it builds
 * the Hilt singleton component and records the version code, install time and a random number from
 * 1 to 100. The second test calls the private dispatchFreshInstallAndUpgradeEvent directly, first
 * with a stored version code below the build's own and then with an equal one. Both tests read and
 * write GlobalConfigController, so the second test sets versionCode itself before dispatching.
 */
package com.melbenex

import androidx.test.core.app.ApplicationProvider
import com.melbenex.data.local.sp.GlobalConfigController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationStartTest {

    private val app = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun applicationStartsThroughTheManifestAndRecordsTheVersionCode() {
        assertTrue("application is " + app.javaClass, app is MainApplication)
        assertTrue((app as MainApplication).generatedComponent() is MainApplication_HiltComponents.SingletonC)
        // the fresh install ran the delegates and saved the version
        assertEquals(BuildConfig.VERSION_CODE, GlobalConfigController.versionCode)
        assertEquals(BuildConfig.VERSION_CODE, GlobalConfigController.freshInstallVersionCode)
        assertTrue(GlobalConfigController.installTime > 0)
        assertTrue(GlobalConfigController.userRandomNumber in 1..100)
    }

    @Test
    fun upgradeIsDispatchedOnceAndTheSameVersionDispatchesNothing() {
        // Saved before both dispatches, so the last assertion can show that neither dispatch redid
        // the fresh-install work.
        val installTime = GlobalConfigController.installTime

        // an older stored version: onUpgrade(5, 6), and the new code is saved
        GlobalConfigController.versionCode = 5
        dispatchFreshInstallAndUpgradeEvent()
        assertEquals(5, GlobalConfigController.lastVersionCode)
        assertEquals(BuildConfig.VERSION_CODE, GlobalConfigController.versionCode)

        // the same version again: nothing is dispatched
        GlobalConfigController.lastVersionCode = 0
        dispatchFreshInstallAndUpgradeEvent()
        assertEquals(0, GlobalConfigController.lastVersionCode)
        // and no fresh install either
        assertEquals(installTime, GlobalConfigController.installTime)
    }

    /**
     * The method is private in MainApplication, so it is reached through reflection and invoked on
     * the running application.
     */
    private fun dispatchFreshInstallAndUpgradeEvent() {
        MainApplication::class.java.getDeclaredMethod("dispatchFreshInstallAndUpgradeEvent")
            .apply { isAccessible = true }
            .invoke(app)
    }
}
