/*
 * Drives the preview screens end to end through ScanActivityTest's helpers. A test writes a file,
 * scans its category from the main screen, taps the first result's thumbnail and builds the
 * started preview activity, or takes the audio dialog's view, then checks the views. Recovery and
 * deletion are checked on storage and, for deletion, on the scan list once the preview's result is
 * handed back. The without-Pro tests pass remote config fragments through notPro and expect a
 * watermark, a preview limit and upgrade offers. Video time moves by seekTo on the VideoView, and
 * audio time by advancing the main looper's clock.
 */
package com.melbenex.feature.preview

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import androidx.fragment.app.FragmentActivity
import com.melbenex.R
import com.melbenex.feature.preview.audio.AudioPreviewDialogFragment
import com.melbenex.feature.preview.picture.PicturePreviewActivity
import com.melbenex.feature.preview.video.VideoPreviewActivity
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.scan.FileDeleteDialogFragment
import com.melbenex.feature.scan.MelbeNexDialogFragment
import com.melbenex.feature.scan.PromoteAfterScanCompleteDialogFragment
import com.melbenex.feature.scan.RecoveryCompleteDialogFragment
import com.melbenex.feature.scan.ScanActivity
import com.melbenex.feature.scan.ScanActivityTest
import com.melbenex.feature.scan.ScanActivityTest.Companion.MP3
import com.melbenex.feature.scan.ScanActivityTest.Companion.MP4
import com.melbenex.ui.widget.WatermarkView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The picture, video and audio previews as a user opens them from a thumbnail of a scan's
 * results, on files written into the emulated external storage. The test stands in for the
 * video decoder, which Robolectric's VideoView lacks: it prepares the VideoView with the file's
 * MediaPlayer and moves its position on as the video plays.
 */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {

    /**
     * Holds the scan helpers; with(scan) brings its extension members, such as write, scanned,
     * waitFor, idle, dialog, row and text, into scope for each test.
     */
    private val scan = ScanActivityTest()
    /**
     * A getter, so each use reads the storage directory of the running test.
     */
    private val root: File get() = Environment.getExternalStorageDirectory()

    // --- jobs ---

    @Test
    fun aPhotoOpensFromItsThumbnailAndIsRecoveredFromThePreview() = with(scan) {
        val photo = write("DCIM/Camera/a.jpg", jpeg(64, 48))
        val preview = open<PicturePreviewActivity>(scanned(recoverPhotosOnMain()))

        // Waits until the picture sits in the view as a BitmapDrawable before reading its details.
        waitFor { preview.findViewById<ImageView>(R.id.iv_picture_preview_content)!!.drawable is BitmapDrawable }
        assertEquals("Size: 4KB", preview.text(R.id.tv_picture_preview_size))
        assertEquals("Dimensions: 64 * 48", preview.text(R.id.tv_picture_preview_dimen))
        assertFalse(preview.view(R.id.tv_picture_preview_hint).isShown)
        assertFalse(preview.watermarked())

        preview.view(R.id.tv_preview_recover).performClick()
        waitFor { preview.dialog<RecoveryCompleteDialogFragment>() != null }
        // Recovery writes a single file under DCIM/MelbeNex whose bytes equal the original's.
        assertEquals(photo.readBytes().toList(), File(root, "DCIM/MelbeNex").listFiles()!!.single().readBytes().toList())
    }

    @Test
    fun aVideoOpensFromItsThumbnailAndPlaysWithItsController() = with(scan) {
        val video = video()
        val act = scanned(categoryOnMain(2))
        val preview = open<VideoPreviewActivity>(act)
        val file = preview.prepared()
        val player = preview.findViewById<VideoView>(R.id.vv_video_preview_player)!!
        // Position, then total: the 60_000 ms registered in video() shows as 01:00.
        assertEquals("00:00 01:00", preview.controller())
        assertFalse(preview.view(R.id.fl_video_preview_hint_container).isShown)

        preview.view(R.id.iv_video_preview_play).performClick()
        assertTrue(player.isPlaying)
        assertFalse(preview.view(R.id.iv_video_preview_play).isShown)
        // past the remote preview duration (30 s): a Pro user watches on
        player.seekTo(40_000)
        waitFor { preview.controller() == "00:40 01:00" }
        assertEquals(40_000, preview.findViewById<SeekBar>(R.id.sb_media_controller_progress)!!.progress)
        assertTrue(player.isPlaying)

        // The test fires the VideoView's completion listener itself with the player from
        // prepared(); the screen then shows the play button again and fills the seek bar to the
        // full 60_000.
        shadowOf(player).onCompletionListener.onCompletion(file)
        assertTrue(preview.view(R.id.iv_video_preview_play).isShown)
        assertEquals(60_000, preview.findViewById<SeekBar>(R.id.sb_media_controller_progress)!!.progress)

        deleteIn(preview, act)
        assertFalse(video.exists())
        // Deleting from the preview also takes the file out of the scan screen's count.
        assertEquals("Videos found: 0", act.text(R.id.tv_scan_total))
    }

    @Test
    fun anAudioFileOpensFromItsThumbnailAndPlaysPausesAndCloses() = with(scan) {
        audio()
        val act = scanned(categoryOnMain(1))
        val dialog = listen(act)
        // Name, format, position and duration; the 90_000 ms from audio() shows as 01:30.
        assertEquals("d.mp3 Format: MP3 00:00 01:30", dialog.texts())
        assertFalse(dialog.view(R.id.tv_audio_preview_hint).isShown)

        dialog.view(R.id.iv_audio_preview_state).performClick()
        // past the remote preview duration (30 s): a Pro user listens on
        elapse(40_100)
        assertEquals("d.mp3 Format: MP3 00:40 01:30", dialog.texts())
        assertEquals(40, dialog.findViewById<SeekBar>(R.id.sb_audio_preview_progress)!!.progress / 1000)
        // This click pauses: five more seconds leave the state unselected and the position still
        // at 00:40.
        dialog.view(R.id.iv_audio_preview_state).performClick()
        elapse(5_000)
        assertFalse(dialog.view(R.id.iv_audio_preview_state).isSelected)
        assertEquals("d.mp3 Format: MP3 00:40 01:30", dialog.texts())
        // Once resumed, 60 s more runs past the 90 s end, so the state is unselected again and the
        // seek bar sits at the full 90_000.
        dialog.view(R.id.iv_audio_preview_state).performClick()
        elapse(60_000)
        assertFalse(dialog.view(R.id.iv_audio_preview_state).isSelected)
        assertEquals(90_000, dialog.findViewById<SeekBar>(R.id.sb_audio_preview_progress)!!.progress)

        dialog.view(R.id.iv_audio_preview_close).performClick()
        idle()
        assertNull(act.dialog<AudioPreviewDialogFragment>())
    }

    // --- rules ---

    @Test
    fun aFileDeletedInItsPreviewIsGoneFromTheScanList() = with(scan) {
        val photo = write("DCIM/Camera/a.jpg", jpeg(64, 48))
        // b.jpg gets photo.lastModified() minus one hour, so it is the older file.
        write("DCIM/Camera/b.jpg", jpeg(64, 48), 4096, photo.lastModified() - 3_600_000)
        val photos = scanned(recoverPhotosOnMain())
        // drop(1) skips row 0, as open() starts at row 1; the newer a.jpg lists before b.jpg, so
        // a.jpg is the file opened and deleted.
        assertEquals(listOf("a.jpg", "b.jpg"), photos.rowNames().drop(1))
        deleteIn(open<PicturePreviewActivity>(photos), photos)
        assertFalse(photo.exists())
        assertEquals(listOf("b.jpg"), photos.rowNames().drop(1))
        assertEquals("Photos found: 1", photos.text(R.id.tv_scan_total))
    }

    @Test
    fun withoutProThePhotoIsWatermarkedAndRecoverOffersTheUpgrade() = with(scan) {
        write("DCIM/Camera/a.jpg", jpeg(64, 48))
        val preview = open<PicturePreviewActivity>(scannedWithoutPro { recoverPhotosOnMain() })

        assertTrue(preview.view(R.id.tv_picture_preview_hint).isShown)
        assertTrue(preview.watermarked())

        preview.view(R.id.tv_preview_recover).performClick()
        idle()
        // Confirming recovery without Pro opens the upgrade screen instead, and no DCIM/MelbeNex
        // folder is created.
        preview.dialog<MelbeNexDialogFragment>()!!.click(R.id.tv_file_recovery_confirm)
        assertEquals(ProUpgradeActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
        assertFalse(File(root, "DCIM/MelbeNex").exists())
    }

    @Test
    fun withoutProTheVideoStopsAtTheRemotePreviewDurationAndOffersTheUpgrade() = with(scan) {
        video()
        // The fragment follows the basic-operation switch in the remote config and sets the video
        // preview length to 5s.
        val preview = open<VideoPreviewActivity>(scannedWithoutPro(""", "app_videoPreviewDuration": "5s"""") { categoryOnMain(2) })
        preview.prepared()
        val player = preview.findViewById<VideoView>(R.id.vv_video_preview_player)!!
        assertTrue(preview.view(R.id.fl_video_preview_hint_container).isShown)

        preview.view(R.id.iv_video_preview_play).performClick()
        // At exactly 5 s the video keeps playing.
        player.seekTo(5_000)
        waitFor { preview.controller() == "00:05 01:00" }
        assertTrue(player.isPlaying)
        // the remote 5 s and the 200 ms the app adds
        player.seekTo(5_300)
        waitFor { !player.isPlaying }
        assertTrue(preview.view(R.id.iv_video_preview_play).isShown)
        assertEquals(preview.getString(R.string.hint_upgrade_enjoy_full_version), ShadowToast.getTextOfLatestToast())
        // play again starts from the beginning
        preview.view(R.id.iv_video_preview_play).performClick()
        assertEquals(0, player.currentPosition)
        assertTrue(player.isPlaying)

        preview.view(R.id.tv_video_preview_upgrade).performClick()
        assertEquals(ProUpgradeActivity::class.java.name, shadowOf(preview).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutProTheAudioStopsAtTheRemotePreviewDuration() = with(scan) {
        audio()
        val dialog = listen(scannedWithoutPro(""", "app_audioPreviewDuration": "5s"""") { categoryOnMain(1) })
        assertTrue(dialog.view(R.id.tv_audio_preview_hint).isShown)

        dialog.view(R.id.iv_audio_preview_state).performClick()
        // Ten seconds of looper time: playback stops at 00:05 and the upgrade hint is toasted.
        elapse(10_000)
        assertFalse(dialog.view(R.id.iv_audio_preview_state).isSelected)
        assertEquals("d.mp3 Format: MP3 00:05 01:30", dialog.texts())
        assertEquals(dialog.getString(R.string.hint_upgrade_enjoy_full_version), ShadowToast.getTextOfLatestToast())
        // play again starts from the beginning
        dialog.view(R.id.iv_audio_preview_state).performClick()
        // 2.1 s after the restart, the position shows 00:02 and the state is selected, which means
        // playing.
        elapse(2_100)
        assertTrue(dialog.view(R.id.iv_audio_preview_state).isSelected)
        assertEquals("d.mp3 Format: MP3 00:02 01:30", dialog.texts())
    }

    // --- helpers ---

    /** A real JPEG picture of this size. */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        // An all-black RGB image of that size, encoded by ImageIO as JPEG into memory.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /** A one-minute video, as the media player reads it. */
    private fun video() = scan.write("Movies/e.mp4", MP4).also { playable(it, 60_000) }

    /** A 90-second song, as the media player reads it. */
    private fun audio() = scan.write("Music/d.mp3", MP3).also { playable(it, 90_000) }

    /**
     * ShadowMediaPlayer takes the duration from the media info registered for the path; the
     * preparation delay here is 0.
     */
    private fun playable(file: File, duration: Int) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(duration, 0))

    /**
     * Scans without Pro, with the remote switch that lets the user close the upgrade offer shown
     * at the end (back) and look at the results.
     */
    private fun ScanActivityTest.scannedWithoutPro(more: String = "", intent: () -> Intent): ScanActivity {
        // The fragment starts with a comma so it continues the config given to notPro, and more
        // adds further keys the same way.
        notPro(""", "app_basicOperationWithoutPro": "YES"$more""")
        return scanned(intent()).also {
            // Back on the promotion's dialog closes it; the assert makes sure it is gone before
            // the results are used.
            it.dialog<PromoteAfterScanCompleteDialogFragment>()!!.dialog!!.onBackPressed()
            idle()
            assertNull(it.dialog<PromoteAfterScanCompleteDialogFragment>())
        }
    }

    /** Taps the first file's thumbnail and opens the preview that the scan screen starts. */
    private inline fun <reified T : Activity> ScanActivityTest.open(act: ScanActivity): T {
        act.row(1).findViewById<View>(R.id.iv_scan_file_item_icon)!!.performClick()
        // Robolectric only records the start, so the intent is taken from the for-result start,
        // checked for the expected screen and used to build that activity by hand.
        val intent = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Deletes the file shown in [preview], which answers the scan screen that opened it. */
    private fun ScanActivityTest.deleteIn(preview: FragmentActivity, act: ScanActivity) {
        preview.view(R.id.tv_preview_delete).performClick()
        idle()
        preview.dialog<FileDeleteDialogFragment>()!!.click(R.id.tv_file_delete_confirm)
        waitFor { preview.isFinishing }
        assertEquals(preview.getString(R.string.hint_delete_file), ShadowToast.getTextOfLatestToast())
        // Robolectric does not pass the preview's result back, so its result code and data are
        // handed to the scan screen explicitly, then idled so the list updates.
        shadowOf(act).receiveResult(preview.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        idle()
    }

    /** The video is ready: its VideoView reports the file's MediaPlayer, prepared. */
    private fun VideoPreviewActivity.prepared(): MediaPlayer = shadowOf(findViewById<VideoView>(R.id.vv_video_preview_player)!!).let {
        // Stands in for the decoder: a real MediaPlayer on the VideoView's path is prepared, which
        // works because playable() registered the path, and passed to the view's
        // onPreparedListener. The same player is later given to the completion listener.
        MediaPlayer().apply { setDataSource(it.videoPath); prepare(); it.onPreparedListener.onPrepared(this) }
    }

    /**
     * Audio opens as a dialog fragment on the scan screen itself, not as a new activity, so the
     * dialog's view is returned instead of an intent.
     */
    private fun ScanActivityTest.listen(act: ScanActivity): View {
        act.row(1).findViewById<View>(R.id.iv_scan_file_item_icon)!!.performClick()
        idle()
        return act.dialog<AudioPreviewDialogFragment>()!!.requireView()
    }

    /**
     * Advances the paused main looper's clock by millis and runs each task that falls due.
     */
    private fun elapse(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Position and duration joined with a space, for example 00:40 01:00.
     */
    private fun VideoPreviewActivity.controller() = text(R.id.tv_media_controller_progress) + " " + text(R.id.tv_media_controller_duration)

    private fun View.texts() = listOf(R.id.tv_audio_preview_name, R.id.tv_audio_preview_format, R.id.tv_audio_preview_progress,
        R.id.tv_audio_preview_duration).joinToString(" ") { with(scan) { text(it) } }

    private fun View.getString(id: Int) = context.getString(id)

    /**
     * Whether the watermark (the app's name) lies over the picture. (Robolectric's legacy Paint gives
     * text no height, which would never end the view's rows, so it is not drawn here.)
     */
    private fun PicturePreviewActivity.watermarked(): Boolean = findViewById<WatermarkView>(R.id.wv_picture_preview_mask)!!.let {
        // Also asserts, on every call, that the watermark text is the app's name.
        assertEquals(getString(R.string.app_name), it.watermarkText)
        // Counts as watermarked only when the view is shown, has been laid out with some width and
        // has its watermark enabled.
        it.isShown && it.width > 0 && it.enableWatermark
    }

    private fun Activity.view(id: Int): View = findViewById<View>(id)!!

    private fun View.view(id: Int): View = findViewById<View>(id)!!

    /**
     * Reads the text through scan's View.text on the window's decor view.
     */
    private fun Activity.text(id: Int) = with(scan) { window.decorView.text(id) }
}
