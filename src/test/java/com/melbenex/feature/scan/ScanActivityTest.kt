/*
 * Runs the scan screen end to end on files that helpers write, with chosen head bytes, sizes and
 * times, under external storage. Each test reaches the screen through the main screen's buttons,
 * grants the permission it asks for, and waits for a completion dialog. Scan results reach the
 * screen only when the main looper runs, so waitFor interleaves sleeps with idle(), and tap avoids
 * idling at all. Job tests check rows, counts, selection, recovery, deletion, opening, exit and
 * filter changes. Rule tests call the scanner directly or compare its groups with the screen's
 * rows.
 */
package com.melbenex.feature.scan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.chad.library.adapter.base.BaseQuickAdapter
import com.melbenex.R
import com.melbenex.constants.AppConstants
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.local.sp.ScanConfigController
import com.melbenex.feature.main.MainActivity
import com.melbenex.feature.main.MainFileCategoryAdapter
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FoundFilesCount
import com.melbenex.feature.scan.bean.ScanConstraintCondition
import com.melbenex.feature.scan.repository.DeepRecoveryScanner
import com.melbenex.feature.setting.scan.main.ScanSettingActivity
import com.melbenex.testing.LocalServer
import com.melbenex.util.PermissionUtils
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import stubserver.RemoteConfigHandler

/**
 * The scan screen as a user reaches it from the main screen, on files written into the emulated
 * external storage. Scans run for real on background threads.
 */
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the current external storage directory.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    // --- jobs ---

    @Test
    fun recoverPhotosScansByContentAndShowsTheFindsByDay() {
        write("DCIM/Camera/a.jpg", JPEG, at(0, 10))
        write("Pictures/b.png", PNG, at(1, 12))
        write("Download/c.jpg", JPEG, at(0, 9))
        // Only the three image heads count as photos: the other types are left out, and so is a
        // .jpg that holds zip bytes.
        write("Music/d.mp3", MP3); write("Movies/e.mp4", MP4); write("f.pdf", PDF); write("g.jpg", ZIP)

        val act = scanned(recoverPhotosOnMain())

        // A header comes before each day's files, newest day first; within day 0, a.jpg at 10:00
        // comes before c.jpg at 9:00.
        assertEquals(listOf(day(0), "a.jpg", "c.jpg", day(1), "b.png"), act.rowNames())
        assertEquals(day(0), "#" + act.row(0).text(R.id.tv_scan_file_item_date))
        // The 4096-byte default size shows as 4KB.
        assertEquals("JPG 4KB", act.row(1).text(R.id.tv_scan_file_item_category) + " " + act.row(1).text(R.id.tv_scan_file_item_extra))
        assertEquals("Photos found: 3", act.text(R.id.tv_scan_total))
        assertEquals("Scan complete. Found 3 photos", act.dialog<ScanCompleteDialogFragment>()!!.text(R.id.tv_scan_complete_title))
        assertNull(act.dialog<ScanLoadingDialogFragment>())
        assertEquals("Selected: 0", act.text(R.id.tv_scan_choice))
        assertFalse(act.view(R.id.tv_scan_recover).isEnabled)

        // Check-all toggles: the first click selects all three files, and the second clears them.
        act.click(R.id.iv_scan_check_all)
        assertEquals("Selected: 3", act.text(R.id.tv_scan_choice))
        assertTrue(act.view(R.id.iv_scan_check_all).isSelected)
        assertTrue(act.view(R.id.tv_scan_recover).isEnabled)
        act.click(R.id.iv_scan_check_all)
        assertEquals("Selected: 0", act.text(R.id.tv_scan_choice))
    }

    @Test
    fun weChatPhotosAreLookedForInTheWeChatFolderOnlyAndFillAFastScrollingGrid() {
        // All are written at the default time today, so one day header precedes them, which
        // drop(1) skips.
        repeat(24) { write(File(AppConstants.WE_CHAT_ROOT_DIR_ROOT_PATH, "image2/3f/wx_$it").path, JPEG) }
        write("DCIM/Camera/a.jpg", JPEG)

        val act = scanned(categoryOnMain(7))

        assertEquals(List(24) { "wx_$it" }.sorted(), act.rowNames().drop(1).sorted())
        // the fast scroller shows while the grid scrolls and hides again a second later
        val scroller = act.view(R.id.rvsb_scan_file)
        act.list().scrollBy(0, 200)
        // 400 ms after the scroll the scroller is fully shown; after 2000 ms more it has faded
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(1f, scroller.alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(0f, scroller.alpha)
    }

    @Test
    fun recoverCopiesTheSelectedFilesIntoDcimMelbeNexAndAsksForARatingOnce() {
        // Extra bytes after the heads make the two sources' contents differ, so the byte
        // comparison below pairs each copy with its own source.
        val sources = listOf(write("DCIM/Camera/a.jpg", JPEG + bytes(1)), write("Download/b.png", PNG + bytes(2)))
        val act = scanned(recoverPhotosOnMain())
        act.click(R.id.iv_scan_check_all)

        act.click(R.id.tv_scan_recover)
        waitFor { act.dialog<RecoveryCompleteDialogFragment>() != null }

        val outDir = File(root, "DCIM/MelbeNex")
        val recovered = outDir.listFiles()!!.sortedBy { it.extension.lowercase() }
        assertEquals(listOf("jpg", "png"), recovered.map { it.extension.lowercase() })
        // Copies get 17-digit names rather than the source names, and the sources stay in place.
        recovered.forEach { assertTrue(it.name, it.name.matches(Regex("\\d{17}\\.\\w+"))) }
        assertEquals(sources.map { it.readBytes().toList() }, recovered.map { it.readBytes().toList() })
        assertTrue(sources.all { it.exists() })
        // Each copy is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(recovered.map { it.absolutePath }))
        assertTrue(act.dialog<RecoveryCompleteDialogFragment>()!!.text(R.id.tv_recovery_complete_hint).endsWith("/DCIM/MelbeNex\"."))
        assertFalse(act.view(R.id.pb_scan_loading).isShown)
        // The first recovery also opens the rate dialog.
        assertNotNull(act.dialog<RateDialogFragment>())

        act.dialog<RecoveryCompleteDialogFragment>()!!.click(R.id.tv_recovery_complete_confirm)
        act.dialog<RateDialogFragment>()!!.dialog!!.findViewById<View>(R.id.cancel_button)!!.performClick()
        idle()
        // After the rate dialog is cancelled, recovering again adds two more copies, 4 in all,
        // without asking for a rating.
        act.click(R.id.tv_scan_recover)
        waitFor { act.dialog<RecoveryCompleteDialogFragment>() != null }
        assertEquals(4, outDir.listFiles()!!.size)
        assertNull(act.dialog<RateDialogFragment>())
    }

    @Test
    fun twoSelectedFilesWhosePathsShareAHashCodeAreBothRecovered() {
        // "Aa" and "BB" have the same String.hashCode, and so have these two paths
        write("x/Aa.bin", JPEG); write("x/BB.bin", PNG)
        // The two paths differ only in "Aa" and "BB" at the same place: 65*31+97 = 2112 and
        // 66*31+66 = 2112, so the whole paths hash alike, and both copies are still expected.
        val act = scanned(recoverPhotosOnMain())
        act.click(R.id.iv_scan_check_all)

        act.click(R.id.tv_scan_recover)
        waitFor { act.dialog<RecoveryCompleteDialogFragment>() != null }

        assertEquals(listOf("jpg", "png"), File(root, "DCIM/MelbeNex").listFiles()!!.map { it.extension.lowercase() }.sorted())
    }

    @Test
    fun deleteRemovesTheSelectedFilesFromStorageAndFromTheList() {
        val kept = write("DCIM/Camera/a.jpg", JPEG, at(0, 12))
        val gone = write("Download/b.png", PNG, at(1, 12))
        val act = scanned(recoverPhotosOnMain())

        // The rows are the day-0 header, a.jpg, the day-1 header and b.png, so position 3 selects
        // b.png.
        act.row(3).findViewById<View>(R.id.cb_scan_file_item_state)!!.performClick()
        assertEquals("Selected: 1", act.text(R.id.tv_scan_choice))
        act.click(R.id.tv_scan_delete)
        act.dialog<FileDeleteDialogFragment>()!!.click(R.id.tv_file_delete_confirm)
        // Two rows left means b.png and its now-empty day header are both gone.
        waitFor { act.rowNames().size == 2 }

        assertFalse(gone.exists())
        assertTrue(kept.exists())
        assertEquals(listOf(day(0), "a.jpg"), act.rowNames())
        assertEquals("Photos found: 1", act.text(R.id.tv_scan_total))
        assertEquals("Selected: 0", act.text(R.id.tv_scan_choice))
    }

    @Test
    fun aFoundDocumentOpensInAViewerThroughTheAppsFileProvider() {
        write("Documents/report.pdf", PDF, at(1, 12))
        write("Download/notes.v2.txt", TEXT, at(0, 12))
        val act = scanned(categoryOnMain(3))
        // Documents show without day headers, newest first: notes.v2.txt is from today and
        // report.pdf from yesterday, so row 1 opens the pdf.
        assertEquals(listOf("notes.v2.txt", "report.pdf"), act.rowNames())
        assertEquals("Documents found: 2", act.text(R.id.tv_scan_total))

        act.row(1).performClick()

        val view = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals(app.packageName + ".frfileprovider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI names the file under the provider's external_storage path and grants the
        // viewer read access.
        assertEquals("/external_storage/Documents/report.pdf", view.data!!.path)
    }

    @Test
    fun leavingAScanAsksFirst_stayKeepsItAndExitStopsIt() {
        write("DCIM/Camera/a.jpg", JPEG)
        // openScan rather than scanned: the scan is still running while back and the toolbar's up
        // button are tried.
        val act = openScan(recoverPhotosOnMain())

        // nothing lets the scan's results reach the screen until the end: only the dialogs move
        act.onBackPressed()
        act.supportFragmentManager.executePendingTransactions()
        act.dialog<ScanExitDialogFragment>()!!.tap(R.id.tv_scan_exit_staying)
        val toolbar = act.findViewById<Toolbar>(R.id.tb_scan_bar)!!
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        act.supportFragmentManager.executePendingTransactions()
        act.dialog<ScanExitDialogFragment>()!!.tap(R.id.tv_scan_exit_staying)
        // Choosing to stay twice keeps both the screen and its loading dialog.
        assertFalse(act.isFinishing)
        assertNotNull(act.dialog<ScanLoadingDialogFragment>())

        act.dialog<ScanLoadingDialogFragment>()!!.tap(R.id.tv_scan_loading_cancel)
        // Cancelling on the loading dialog asks again, and Exit finishes the screen.
        act.dialog<ScanExitDialogFragment>()!!.tap(R.id.tv_scan_exit_exit)
        // the scan's work is done by now, and none of it reaches the closed screen
        Thread.sleep(300)
        idle()
        assertTrue(act.isFinishing)
        assertNull(act.dialog<ScanCompleteDialogFragment>())
    }

    @Test
    fun aFilterChangedFromTheScanScreenClearsTheListAndScansAgain() {
        // a WeChat photo scan: the settings answer the file category of photos, 0 (AppConstants'
        // folder stays the first test's, so it is emptied first)
        File(AppConstants.WE_CHAT_ROOT_DIR_ROOT_PATH).deleteRecursively()
        write(File(AppConstants.WE_CHAT_ROOT_DIR_ROOT_PATH, "image2/a.jpg").path, JPEG)
        write(File(AppConstants.WE_CHAT_ROOT_DIR_ROOT_PATH, "image2/b.png").path, PNG)
        val act = scanned(categoryOnMain(7))
        // Two photos sit below one header, and no format label shows while no format filter is
        // set.
        assertEquals(2, act.rowNames().size - 1)
        assertFalse(act.view(R.id.tv_scan_format).isShown)
        act.dialog<ScanCompleteDialogFragment>()!!.click(R.id.tv_scan_complete_confirm)

        act.click(R.id.iv_scan_filter)
        val request = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(ScanSettingActivity::class.java.name, request.component!!.className)
        // The filter button starts the scan settings screen for a result, flagged to return an
        // updated config.
        assertTrue(request.getBooleanExtra("request_update_config", false))
        // what the scan settings screen stores and answers when the user picks PNG for photos
        ScanConfigController.pictureFormat = "PNG"
        // A RESULT_OK carrying the update flag and category 0 makes the screen clear its list and
        // scan again with the stored PNG format.
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("result_is_update_config", true).putExtra("result_updated_config_file_category_id", 0))
        waitFor { act.dialog<ScanCompleteDialogFragment>() != null }

        assertEquals(listOf("b.png"), act.rowNames().drop(1))
        assertEquals("Only PNG", act.text(R.id.tv_scan_format))
    }

    // --- rules ---

    @Test
    fun theTypeComesFromTheContentAndUnknownContentIsSkipped() {
        write("a/IMG_0001", JPEG); write("a/shot.bin", PNG); write("a/fake.jpg", ZIP)
        write("b/clip.mp4", MP4); write("b/song.mp3", MP3); write("b/voice.3gp", GP3)
        write("b/download.mp4", MP4_ISOM); write("b/memo.wav", WAV); write("a/sticker.webp", WEBP)
        write("c/report.pdf", PDF); write("c/notes.v2.txt", TEXT)
        // small.jpg is 3 KB, and with the default settings it is not among the photos found.
        write("a/small.jpg", JPEG, 3 * 1024)

        // Maps name to extension for each file the scanner finds in the category, so a missing or
        // an extra file fails the map comparison.
        fun found(category: Int) = scan(category).flatMap { it.files }.associate { it.file.name to it.fileTypeExtension }

        // The extensions come from the heads: IMG_0001 and shot.bin get jpg and png, and fake.jpg,
        // which holds zip bytes, is not found.
        assertEquals(mapOf("IMG_0001" to "jpg", "shot.bin" to "png", "sticker.webp" to "webp"), found(0))
        assertEquals(mapOf("clip.mp4" to "mp4", "download.mp4" to "mp4"), found(2))
        assertEquals(mapOf("song.mp3" to "mp3", "voice.3gp" to "3gp", "memo.wav" to "wav"), found(1))
        assertEquals(mapOf("report.pdf" to "pdf", "notes.v2.txt" to "txt"), found(3))
    }

    @Test
    fun theMinimumSizeAndCameraFolderFiltersApplyAndNomediaFoldersAreSearched() {
        // as the scan settings screen stores them: 5 KB and "without gallery"
        ScanConfigController.pictureScanMinimumSize = 5
        ScanConfigController.isPictureScanWithoutGallery = true
        // 5 KB is 5120 bytes: the 8192-byte files pass the size rule and the 4096-byte small.jpg
        // does not.
        write("DCIM/Camera/a.jpg", JPEG, 8192)
        write("Pictures/b.png", PNG, 8192)
        write("Download/small.jpg", JPEG, 4096)
        write("Download/big.jpg", JPEG, 8192, at(0, 12))
        write("secret/.nomedia", byteArrayOf(), 0)
        write("secret/c.png", PNG, 8192, at(0, 11))

        val act = scanned(recoverPhotosOnMain())

        // a.jpg in DCIM/Camera and b.png in Pictures are both left out, while c.png beside a
        // .nomedia file is found.
        assertEquals(listOf(day(0), "big.jpg", "c.png"), act.rowNames())
    }

    @Test
    fun findsAreGroupedByDayNewestFirst() {
        // The times set the order: files fall on days 0, 1 and 3, with two files on each of days 0
        // and 1.
        write("x/b.jpg", JPEG, at(0, 9)); write("x/d.jpg", JPEG, at(3, 8)); write("x/c.png", PNG, at(1, 23))
        write("x/a.jpg", JPEG, at(0, 10)); write("x/e.png", PNG, at(1, 1))

        // the scanner's own groups: one per day, newest day first
        assertEquals(listOf(at(0, 0) to listOf("a.jpg", "b.jpg"), at(1, 0) to listOf("c.png", "e.png"), at(3, 0) to listOf("d.jpg")),
            scan(0).map { group -> group.day to group.files.map { it.file.name }.sorted() })
        // the screen's: a header per day, newest first, each day's files newest first
        val act = scanned(recoverPhotosOnMain())
        // On the screen a (10:00) precedes b (9:00) and c (23:00) precedes e (1:00); day 2 has no
        // files, so it gets no header.
        assertEquals(listOf(day(0), "a.jpg", "b.jpg", day(1), "c.png", "e.png", day(3), "d.jpg"), act.rowNames())
    }

    @Test
    fun withoutProRecoverAndOpenLeadToTheUpgradeInstead() {
        notPro()
        write("Documents/report.pdf", PDF)
        val act = scanned(categoryOnMain(3))

        // Without Pro, the scan ends with the promote dialog in place of the complete dialog.
        val promote = act.dialog<PromoteAfterScanCompleteDialogFragment>()!!
        assertNull(act.dialog<ScanCompleteDialogFragment>())
        promote.dialog!!.findViewById<View>(R.id.subscribe_button)!!.performClick()
        assertEquals(ProUpgradeActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        // Opening a found document shows a hint dialog instead of a viewer, and that dialog's
        // confirm button leads to the upgrade.
        act.row(0).performClick()
        idle()
        assertNull(shadowOf(act).nextStartedActivity)
        assertEquals(app.getString(R.string.hint_open_document), act.dialog<MelbeNexDialogFragment>()!!.text(R.id.tv_file_recovery_hint))
        act.dialog<MelbeNexDialogFragment>()!!.click(R.id.tv_file_recovery_confirm)
        assertEquals(ProUpgradeActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        act.click(R.id.iv_scan_check_all)
        act.click(R.id.tv_scan_recover)
        assertNotNull(act.dialog<MelbeNexDialogFragment>())
        Thread.sleep(200)
        idle()
        // Recovery is blocked as well: after time for any background work, no output folder
        // exists.
        assertFalse(File(root, "DCIM/MelbeNex").exists())
    }

    // --- helpers ---

    internal fun write(path: String, head: ByteArray, size: Int = 4096, modified: Long = at(0, 12)): File =
        (if (path.startsWith("/")) File(path) else File(root, path)).apply {
            // Relative paths go under root, while absolute ones, such as the WeChat folder, are
            // used as given; parent folders are created.
            parentFile!!.mkdirs()
            // Writes the head, then repeating filler up to size bytes. A size below the head's
            // length gives a negative array size and throws, and size 0 with an empty head writes
            // an empty file.
            writeBytes(head + ByteArray(size - head.size) { (it % 251).toByte() })
            // The scanner and the screen group and order files by this time.
            setLastModified(modified)
        }

    /**
     * Keeps the 4096-byte default when only a time is given.
     */
    private fun write(path: String, head: ByteArray, modified: Long) = write(path, head, 4096, modified)

    /** [hour]:00 of the day [daysAgo] days before today */
    private fun at(daysAgo: Int, hour: Int): Long = Calendar.getInstance().apply {
        // Uses the local calendar, shifting the date first and then setting the time, so at(0, 0)
        // is today's midnight.
        add(Calendar.DAY_OF_MONTH, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Gives the same "#yyyy-MM-dd" form that rowNames uses for day headers.
     */
    private fun day(daysAgo: Int) = "#" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at(daysAgo, 12))

    /**
     * Runs the scanner directly on the test thread with all formats and a callback that ignores
     * progress and never cancels, and returns its day groups.
     */
    private fun scan(category: Int): List<DeepRecoveryFileGroup> =
        DeepRecoveryScanner().scan(ScanConstraintCondition(category, "ALL"), object : DeepRecoveryScanner.DeepRecoveryCallback {
            override fun onScannedFiles(fileCount: Long) {}
            override fun onFoundRecoveryFile(groups: List<DeepRecoveryFileGroup>, file: DeepRecoveryFileInfo, foundFilesCount: FoundFilesCount) {}
            override fun isCancelled() = false
        }).groups

    /** The remote config from the stubs server says force_pro_enabled NO, and [more] remote keys. */
    internal fun notPro(more: String = "") {
        // the app start's own fetches first
        LocalServer.await { LocalServer.server().requests.count { RemoteConfigHandler.PATH in it } >= 2 }
        // more is pasted into the JSON text after the first pair, so it must begin with a comma,
        // for example , "key": "value".
        LocalServer.setRemoteConfig("2", """{"app_force_pro_enabled": "NO"$more}""")
        AppRemoteConfigController.getInstance().refresh()
        // Waits until the refreshed config has turned Pro off.
        LocalServer.await { !GlobalConfigController.isPro }
    }

    /** The intent that the main screen's "recover photos" button starts. */
    internal fun recoverPhotosOnMain() = onMain { it.findViewById<View>(R.id.tv_main_recover_photos)!!.performClick() }

    /** The intent that a tile of the main screen's category grid starts. */
    internal fun categoryOnMain(id: Int) = onMain { main ->
        val grid = main.findViewById<RecyclerView>(R.id.rv_main_category)!!
        // indexOfFirst gives -1 for an unknown id, no view holder exists at -1, and the !! below
        // then throws.
        val position = (grid.adapter as MainFileCategoryAdapter).data.indexOfFirst { it.id == id }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun onMain(tap: (MainActivity) -> Unit): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main)
        // Each entry point must start the scan screen; the intent is taken off the main screen's
        // queue.
        return shadowOf(main).nextStartedActivity.also { assertEquals(ScanActivity::class.java.name, it.component!!.className) }
    }

    /** Opens the scan screen and lets it have the storage permission it asks for. */
    private fun openScan(intent: Intent): ScanActivity {
        val act = Robolectric.buildActivity(ScanActivity::class.java, intent).setup().get()
        // The first started activity is the system permission request, and lastRequestedPermission
        // gives its request code and permissions.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(act).nextStartedActivity.action)
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(PermissionUtils.PERMISSIONS.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The results array is zero-filled, and each 0 equals PackageManager.PERMISSION_GRANTED.
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        act.supportFragmentManager.executePendingTransactions()
        // The loading dialog shows once the scan starts.
        assertNotNull(act.dialog<ScanLoadingDialogFragment>())
        return act
    }

    internal fun scanned(intent: Intent): ScanActivity = openScan(intent).also { act ->
        waitFor { act.dialog<ScanCompleteDialogFragment>() != null || act.dialog<PromoteAfterScanCompleteDialogFragment>() != null }
    }

    internal fun waitFor(condition: () -> Boolean) {
        // Polls for at most 10 s, every 20 ms, running the main looper each time so that results
        // posted from scan threads arrive.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Runs the main-looper tasks that are due now without moving the clock; timed effects need
     * idleFor.
     */
    internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the first top-level fragment of type T, or null if there is none; child fragments
     * are not searched.
     */
    internal inline fun <reified T : DialogFragment> FragmentActivity.dialog(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    internal fun DialogFragment.text(id: Int) = requireView().text(id)

    /**
     * Runs the looper so that whatever the click posts takes effect.
     */
    internal fun DialogFragment.click(id: Int) {
        requireView().findViewById<View>(id)!!.performClick()
        idle()
    }

    /** A click whose effects on the fragments are carried out without running the main looper. */
    private fun DialogFragment.tap(id: Int) {
        // Read before the click, while the fragment is attached; requireActivity throws once it is
        // not.
        val activity = requireActivity()
        requireView().findViewById<View>(id)!!.performClick()
        activity.supportFragmentManager.executePendingTransactions()
    }

    internal fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun ScanActivity.view(id: Int): View = findViewById<View>(id)!!

    internal fun ScanActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun ScanActivity.click(id: Int) {
        view(id).performClick()
        idle()
        // Pending transactions run too, so a dialog that the click shows is found by dialog<T>().
        supportFragmentManager.executePendingTransactions()
    }

    private fun ScanActivity.list() = findViewById<RecyclerView>(R.id.rv_scan_file)!!

    /**
     * Needs a laid-out row at that position, unlike rowNames, which reads the adapter's data.
     */
    internal fun ScanActivity.row(position: Int): View = list().findViewHolderForAdapterPosition(position)!!.itemView

    /** File names, with "#<day>" for each day's header. */
    internal fun ScanActivity.rowNames(): List<String> = (list().adapter as BaseQuickAdapter<*, *>).data.map {
        // Day headers take the form day() gives, content rows show their file name, and documents
        // show their name.
        when (it) {
            is ScanFileAdapter.DateAdapterItem -> "#" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it.date)
            is ScanFileAdapter.ContentAdapterItem -> File(it.file.filePath).name
            is ScanDocumentAdapter.AdapterItem -> it.document.name
            else -> it.toString()
        }
    }

    internal companion object {
        /**
         * Each Int keeps only its low 8 bits, so 0xFF becomes the byte -1.
         */
        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        /**
         * These are head bytes only: write() pads them to the file size, and the scanner takes the
         * type from them rather than from file names.
         */
        val JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 0x10) + "JFIF".toByteArray() + bytes(0, 1, 1)
        val PNG = bytes(0x89) + "PNG".toByteArray() + bytes(0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D) + "IHDR".toByteArray()
        // a phone's camera video: major brand mp42
        val MP4 = bytes(0, 0, 0, 0x18) + "ftypmp42".toByteArray() + bytes(0, 0, 0, 0) + "isommp42".toByteArray()
        // a downloaded video: major brand isom
        val MP4_ISOM = bytes(0, 0, 0, 0x20) + "ftypisom".toByteArray() + bytes(0, 0, 2, 0) + "isomiso2".toByteArray()
        /**
         * WAV and WEBP share the same first eight bytes and differ only after them.
         */
        val WAV = "RIFF".toByteArray() + bytes(0x24, 0x10, 0, 0) + "WAVEfmt ".toByteArray()
        val WEBP = "RIFF".toByteArray() + bytes(0x24, 0x10, 0, 0) + "WEBPVP8 ".toByteArray()
        val GP3 = bytes(0, 0, 0, 0x18) + "ftyp3gp4".toByteArray() + bytes(0, 0, 2, 0) + "isom3gp4".toByteArray()
        val MP3 = "ID3".toByteArray() + bytes(3, 0, 0, 0, 0, 0x0F, 0x76, 0x54, 0x49, 0x54)
        val PDF = "%PDF-1.4\n%".toByteArray() + bytes(0xE2, 0xE3, 0xCF, 0xD3, 0x0A)
        /**
         * Plain text with no head at all, which the test expects to be found as txt.
         */
        val TEXT = "Meeting notes, Monday\n".toByteArray()
        // a zip archive: no type the app knows
        val ZIP = "PK".toByteArray() + bytes(3, 4, 0x14, 0, 0, 0, 8, 0)
    }
}
