/*
 * Runs the app under Robolectric and reads what the tracker wrote to umeng_events.log in the files
 * folder, one JSON object per line, each with a type and a name. The tests check the screen
 * sessions reported during a start and the first-open event sent after its delay. A third test
 * checks that an event named on the remote blacklist is dropped while another event is kept.
 */
package com.welvelix.common.track

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melbenex.Host
import com.melbenex.testing.LocalServer
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EasyTrackerTest {

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** What the Umeng replacement kept. */
    private fun lines() = File(app.filesDir, "umeng_events.log").readLines().map(::JSONObject)

    /**
     * Only lines of type event count, reduced to their names in the order they were written.
     */
    private fun events() = lines().filter { it.getString("type") == "event" }.map { it.getString("name") }

    @Test
    fun theScreensOfAStartReportTheirSessions() {
        val splash = Host.launch()
        Host.idle()
        Host.agreeAndAllow(splash)

        val reports = lines().filter { it.getString("type") in listOf("resume", "pause") }
            .map { it.getString("type") + " " + it.getString("name").substringAfterLast('.') }
        assertEquals(listOf("resume SplashActivity", "pause SplashActivity", "resume MainActivity"), reports)
    }

    @Test
    fun theFirstOpenEventReachesUmeng() {
        // EasyTracker.init at the app start sends it 2 s later
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The failure message lists every event name that was logged, so a miss shows what arrived
        // instead.
        assertTrue(events().toString(), "th_first_open" in events())
    }

    @Test
    fun anEventOnTheRemoteBlacklistIsNotSent() {
        // The local server's remote config names blocked_event under the com_EventBlacklist key.
        LocalServer.setRemoteConfig("2", """{"com_EventBlacklist": ["blocked_event"]}""")
        AppRemoteConfigController.getInstance().refresh()
        // AppRemoteConfigController hands the list over on a thread of its own
        val blacklist = EasyTracker::class.java.getDeclaredField("mBlacklistEvent").apply { isAccessible = true }
        // The private field is read by reflection and polled until it is set. Sending before the
        // list arrives would race with the handover.
        LocalServer.await { blacklist.get(EasyTracker.getInstance()) != null }

        EasyTracker.getInstance().sendEvent("blocked_event", null)
        EasyTracker.getInstance().sendEvent("other_event", null)
        // The _event suffix filter leaves out events the app logs on its own, so only the two
        // sends above are compared.
        assertEquals(listOf("other_event"), events().filter { it.endsWith("_event") })
    }
}
