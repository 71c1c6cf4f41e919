/*
 * Covers the update offer that remote config drives. Each test serves a changed com_AppUpdate
 * block, waits until the app has taken it, starts MainActivity and inspects UpdateDialogFragment.
 * The tests cover: open-URL mode with its title, lines and picture; a foreground download through
 * its service; a background download run as a kept job and offered as Install at the next start; a
 * resumed partial file; the version code, minimum API and frequency rules; and a download with a
 * different configured MD5, which is removed and queued again.
 */
package com.welvelix.common.appupdate

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melbenex.R
import com.melbenex.feature.main.MainActivity
import com.melbenex.testing.WorkKeepingJobScheduler
import com.melbenex.testing.LocalServer
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.remoteconfig.TrcCache
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubserver.RemoteConfigHandler
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class UpdateControllerTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = LocalServer.server()
    /**
     * This is the test's own copy of the served apk; it is compared with what the app downloaded.
     */
    private val apk = server.getDataFile("melbenex.apk")
    private val installerUri = Uri.parse("content://${app.packageName}.core.fileProvider/update_download/melbenex.apk")
    /**
     * The app takes a config only when its version_tag is new to it. configVersion starts at 1,
     * the tag the app gets at its start, and each offer raises it.
     */
    private var configVersion = 1

    /**
     * The server offers remote_config.json's own com_AppUpdate with these values in place of its
     * own, and the app has taken it.
     */
    private fun offer(vararg values: Pair<String, Any>) {
        // the app start's own fetches are done
        if (configVersion == 1) LocalServer.await { server.requests.count { RemoteConfigHandler.PATH in it } >= 2 && TrcCache.getLastConfigId(app) == "1" }
        // Each offer starts from the checked-in com_AppUpdate rather than the previous offer, so
        // only the keys given here differ from it.
        val update = JSONObject(File("stubs/server/remote_config.json").readText())
            .getJSONObject("melbenex").getJSONObject("config").getJSONObject("com_AppUpdate")
        values.forEach { (key, value) -> update.put(key, value) }
        // The first offer is served as tag 2, the next as tag 3, and so on.
        val tag = "${++configVersion}"
        LocalServer.setRemoteConfig(tag, JSONObject().put("com_AppUpdate", update).toString())
        // The onRefresh log count is taken before refresh(), so the wait ends only after a new
        // onRefresh line and not on the config id alone.
        val refreshes = refreshes()
        AppRemoteConfigController.getInstance().refresh()
        LocalServer.await { TrcCache.getLastConfigId(app) == tag && refreshes() > refreshes }
    }

    private fun refreshes() = ShadowLog.getLogs().count { "Remote Config onRefresh" in it.msg }

    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun dialog(main: MainActivity): View? {
        // Idling lets a fragment transaction posted during start commit before the tag lookup. A
        // null result means no dialog is shown.
        shadowOf(Looper.getMainLooper()).idle()
        return (main.supportFragmentManager.findFragmentByTag("UpdateDialogFragment") as UpdateDialogFragment?)?.view
    }

    private fun tap(main: MainActivity, button: Int) = dialog(main)!!.findViewById<View>(button).performClick()

    /**
     * The installer that the app opened: the downloaded file, in the cache's update_download folder,
     * through the library's FileProvider authority.
     */
    private fun assertInstallerOpened(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(installerUri, intent.data)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file must match the served apk byte for byte, so no leftover partial bytes may
        // remain in it.
        assertArrayEquals(apk.readBytes(), File(app.externalCacheDir, "update_download/melbenex.apk").readBytes())
    }

    /** Runs the download job that the app queued, as the system would, until it ends. */
    private fun runDownloadJob() {
        val (jobId, work) = WorkKeepingJobScheduler.works.single()
        // Exactly one job must be queued. The list is cleared before the run, so any job queued
        // later is counted on its own.
        assertEquals(2018112210, jobId)
        WorkKeepingJobScheduler.works.clear()
        Robolectric.buildService(DownloadBackgroundService4Update::class.java).create().get().onHandleWork(work)
    }

    @Test
    @Config(qualifiers = "h640dp")
    fun openUrlShowsTheDialogWithItsPictureAndOpensTheUrl() {
        // The picture is served from the server's data copy. The request check below shows that
        // {server} in its URL reached this server.
        File("src/main/res/mipmap/ic_launcher.png").copyTo(server.getDataFile("title.png"))
        offer("LatestVersionCode" to 7, "LatestVersionName" to "1.0.6", "LatestVersionUpdateMode" to "OpenUrl",
            "LatestVersionImageUrl" to "{server}/update/title.png")
        val main = startMain()

        val dialog = dialog(main)!!
        assertEquals("New version 1.0.6 is available", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        val lines = dialog.findViewById<ListView>(R.id.lv_update).adapter
        // These two lines come from the base com_AppUpdate, which offer leaves unchanged.
        assertEquals(listOf("Faster scans of the phone's storage", "Fixes"),
            (0 until lines.count).map { (lines.getItem(it) as Map<*, *>)["ItemMessage"] })
        assertEquals("Update", dialog.findViewById<Button>(R.id.btn_positive).text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btn_skip).visibility)
        val picture = dialog.findViewById<ImageView>(R.id.iv_indicate_image)
        // The picture arrives over HTTP and is set through the main looper, so await idles until
        // the view has a drawable.
        LocalServer.await { picture.drawable != null }
        assertTrue("GET /update/title.png" in server.requests)

        tap(main, R.id.btn_positive)
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // no LatestVersionOpenUrl: its download URL
        assertEquals("${server.address}/update/melbenex.apk", view.dataString)
        // Tapping Update also dismisses the dialog.
        assertNull(dialog(main))
    }

    @Test
    fun downloadForegroundDownloadsInItsServiceAndOpensTheInstaller() {
        offer("LatestVersionCode" to 7, "LatestVersionUpdateMode" to "DownloadForeground")
        tap(startMain(), R.id.btn_positive)

        val start = shadowOf(app).nextStartedService
        assertEquals(DownloadForegroundService4Update::class.java.name, start.component!!.className)
        // The recorded start intent is turned into a running service with a start command, as the
        // system would do. The service must then go to the foreground with a notification on the
        // update channel.
        val service = Robolectric.buildService(DownloadForegroundService4Update::class.java, start).create().startCommand(0, 1).get()
        assertEquals("update", shadowOf(service).lastForegroundNotification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("update"))
        // The download ends asynchronously. peek waits without taking the start, so the next line
        // can still read it.
        LocalServer.await { shadowOf(app).peekNextStartedActivity() != null }
        assertInstallerOpened(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun downloadBackgroundDownloadsInAJobAndTheNextStartOffersTheInstall() {
        WorkKeepingJobScheduler.works.clear()
        offer("LatestVersionCode" to 7, "LatestVersionUpdateMode" to "DownloadBackground")
        // In background mode the first start shows no dialog; it only queues the download job.
        assertNull(dialog(startMain()))
        runDownloadJob()

        val main = startMain()
        // Once the job has finished, the next start finds the file, and the positive button reads
        // Install instead of Update.
        assertEquals("Install", dialog(main)!!.findViewById<Button>(R.id.btn_positive).text.toString())
        tap(main, R.id.btn_positive)
        assertInstallerOpened(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aDownloadLeftHalfDoneIsDoneAgainWhenTheServerSendsTheWholeFile() {
        WorkKeepingJobScheduler.works.clear()
        offer("LatestVersionCode" to 7, "LatestVersionUpdateMode" to "DownloadBackground")
        assertNull(dialog(startMain()))
        // an earlier try got the first bytes before the network dropped
        val url = "${server.address}/update/melbenex.apk"
        // The temp path is asked of Downloader for this URL, its hash and this target path, so the
        // partial file sits where a download task like that keeps its temp data.
        val part = Downloader.getTempFile(Downloader.DownloadTaskUrl(url.hashCode().toLong(), url,
            File(app.externalCacheDir, "update_download/melbenex.apk").path, null, null))
        part.parentFile!!.mkdirs()
        // Only the first 1000 bytes are written. assertInstallerOpened compares the whole file, so
        // the end result must be exactly the full apk.
        part.writeBytes(apk.readBytes().copyOf(1000))
        runDownloadJob()

        val main = startMain()
        tap(main, R.id.btn_positive)
        assertInstallerOpened(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun onlyANewerVersionCodeIsOffered() {
        // Codes 5 and 6 are not offered and 7 is, so only a code above 6 counts as newer here.
        for ((versionCode, offered) in listOf(5 to false, 6 to false, 7 to true)) {
            // Launch frequency lets each start check again, so the previous pass does not hide
            // this pass's dialog.
            offer("LatestVersionCode" to versionCode, "LatestVersionFrequencyMode" to "Launch")
            assertEquals("version code $versionCode", offered, dialog(startMain()) != null)
        }
    }

    @Test
    fun theLowestAndroidVersionIsComparedWithTheDevicesApiLevel() {
        // 21 is at or below the test device's API level and 36 is above it, so only the first
        // offer shows the dialog.
        offer("LatestVersionCode" to 7, "LatestVersionMinAndroidVersionCode" to 21, "LatestVersionFrequencyMode" to "Launch")
        assertNotNull(dialog(startMain()))
        offer("LatestVersionCode" to 7, "LatestVersionMinAndroidVersionCode" to 36, "LatestVersionFrequencyMode" to "Launch")
        assertNull(dialog(startMain()))
    }

    @Test
    fun notNowWaitsADayAndSkipHidesThatVersionUntilANewerOne() {
        val checks = app.getSharedPreferences("UpdateController", 0)
        // Backdating LastCheckTime by 25 hours puts the last check more than a day ago, so the
        // next start checks again.
        fun aDayLater() = checks.edit().putLong("LastCheckTime", System.currentTimeMillis() - 25 * 3600_000L).commit()
        offer("LatestVersionCode" to 7)
        tap(startMain(), R.id.btn_not_now)
        val checked = checks.getLong("LastCheckTime", 0)
        assertNull(dialog(startMain()))
        // a start inside the day does not move the day on
        assertEquals(checked, checks.getLong("LastCheckTime", 0))
        aDayLater()
        // Skip hides version 7 even after another day has passed; version 8, offered below, shows
        // the dialog again.
        tap(startMain(), R.id.btn_skip)
        aDayLater()
        assertNull(dialog(startMain()))

        offer("LatestVersionCode" to 8)
        aDayLater()
        assertNotNull(dialog(startMain()))
    }

    @Test
    fun aDownloadWithAnotherMd5IsRejectedAndRemoved() {
        WorkKeepingJobScheduler.works.clear()
        offer("LatestVersionCode" to 7, "LatestVersionUpdateMode" to "DownloadBackground",
            "LatestVersionApkMd5" to "0123456789abcdef0123456789abcdef", "LatestVersionFrequencyMode" to "Launch")
        startMain()
        runDownloadJob()

        assertTrue("GET /update/melbenex.apk" in server.requests)
        // The folder is still there but empty, because the downloaded apk was deleted after the
        // download.
        assertEquals(emptyList<String>(), File(app.externalCacheDir, "update_download").list()!!.toList())
        // nothing to install: the next start downloads it again
        assertNull(dialog(startMain()))
        // The start after the rejected download queues the job again; it is the only entry, since
        // runDownloadJob cleared the list.
        assertEquals(1, WorkKeepingJobScheduler.works.size)
    }
}
