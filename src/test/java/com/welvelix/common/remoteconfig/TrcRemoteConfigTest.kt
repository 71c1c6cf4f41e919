/*
 * Runs the remote-config controller against a local stub server and checks what the app reads
 * after each refresh. Every test first waits for the two fetches made at app start and for the
 * cache to hold config id "1", then changes what the server serves, triggers a refresh and polls
 * until the values or the cache change. Refreshes are asynchronous, so the checks wait with
 * LocalServer.await instead of reading right after refresh().
 */
package com.welvelix.common.remoteconfig

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melbenex.constants.ThinkApiConstants
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.testing.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubserver.RemoteConfigHandler

@RunWith(RobolectricTestRunner::class)
class TrcRemoteConfigTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val server = LocalServer.server()
    private val controller = AppRemoteConfigController.getInstance()

    /**
     * Only requests containing the config handler's path count, so other traffic to the same
     * server does not change the totals the tests compare.
     */
    private fun configRequests() = server.requests.count { RemoteConfigHandler.PATH in it }

    /**
     * Failures are counted from the log, by the helper's failure message.
     */
    private fun failures() = ShadowLog.getLogs().count { "[TrcHelper] onFailure" in it.msg }

    /**
     * Later counts rely on this start: three requests means exactly one more than the two made at
     * app start.
     */
    @Before
    fun awaitTheAppStartFetches() {
        // TrcHelper.init, then MainApplication's forced refresh
        LocalServer.await { configRequests() == 2 && TrcCache.getLastConfigId(app) == "1" }
    }

    @Test
    fun aRefreshAgainstTheServerChangesWhatTheAppReads() {
        assertEquals(30_200L, RemoteConfigController.getVideoPreviewDuration())
        assertTrue(RemoteConfigController.isFreshdeskFeedbackEnabled())
        assertEquals(server.address + "/api", ThinkApiConstants.getThinkAccountBaseUrl())

        LocalServer.setRemoteConfig("2", """{"app_videoPreviewDuration": "45s"}""")
        controller.refresh()
        // The new config has only the duration key; once it is applied the feedback flag reads
        // false.
        LocalServer.await { RemoteConfigController.getVideoPreviewDuration() == 45_200L }
        assertFalse(RemoteConfigController.isFreshdeskFeedbackEnabled())
    }

    @Test
    fun a304KeepsTheCachedConfig() {
        val cached = TrcCache.getConfigContent(app)
        val refreshed = TrcCache.getLastRefreshTime(app)
        // other values under the version the app holds
        LocalServer.setRemoteConfig("1", """{"app_videoPreviewDuration": "45s"}""")
        // Sleeping 2 ms makes the next refresh time strictly greater than the saved one, which the
        // await below compares with >.
        Thread.sleep(2)
        controller.refresh()
        LocalServer.await { configRequests() == 3 && TrcCache.getLastRefreshTime(app) > refreshed }
        // The request carries the held id, so the server answers 304 and both the cached content
        // and the read value stay as they were, though the server now holds other values.
        assertTrue("last_config_id=1" in server.requests.last())
        assertEquals(cached, TrcCache.getConfigContent(app))
        assertEquals(30_200L, RemoteConfigController.getVideoPreviewDuration())
    }

    @Test
    fun aFailedRequestFallsBackToTheCacheElseToTheDefaultFileInLocalDebugMode() {
        // local-debug mode asks for trc id melbenex_debug, which the server does not hold
        LocalServer.startAsNewProcess()
        GlobalConfigController.isTrcLocalDebugEnabled = true
        RemoteConfigController.refresh { }
        controller.refresh()
        // The earlier cache is still there, so the failed fetch leaves the value it held.
        LocalServer.await { failures() == 1 }
        assertEquals(30_200L, RemoteConfigController.getVideoPreviewDuration())

        // With the cache cleared, the bundled debug file is all that is left to fall back to.
        TrcCache.clear(app)
        LocalServer.startAsNewProcess()
        RemoteConfigController.refresh { }
        LocalServer.await { failures() == 2 }
        // raw/china_trc_debug
        assertEquals(10_200L, RemoteConfigController.getVideoPreviewDuration())
    }

    @Test
    fun aRefreshWaits15MinutesUnlessForceModeIsOn() {
        LocalServer.setRemoteConfig("2", """{"app_videoPreviewDuration": "45s"}""")
        controller.setForceRefreshMode(app, false)
        controller.refresh()
        Thread.sleep(300)
        // With force mode off, a refresh this soon after the app-start fetch sends nothing: the
        // count stays at two.
        assertEquals(2, configRequests())

        // Back-dating the last refresh by 16 minutes puts it past the wait, so this refresh
        // fetches.
        TrcCache.setLastRefreshTime(app, System.currentTimeMillis() - 16 * 60_000)
        controller.refresh()
        LocalServer.await { RemoteConfigController.getVideoPreviewDuration() == 45_200L }

        LocalServer.setRemoteConfig("3", """{"app_videoPreviewDuration": "50s"}""")
        // Force mode fetches at once, though the last refresh just happened.
        controller.setForceRefreshMode(app, true)
        controller.refresh()
        LocalServer.await { RemoteConfigController.getVideoPreviewDuration() == 50_200L }
    }
}
