/*
 * Drives the scan settings screen through its rows and dialogs. After each change it checks three
 * things: the value saved in ScanConfigController, what RecoveryFileUtils then reports for the
 * matching scan category ids, and the OK result the screen sets with the changed file category id.
 * Every test opens the screen with the update-config extra. Each row lookup first forces a tall
 * layout, so rows far down the list have view holders. Size rows are edited through an AlertDialog
 * with a text field, and format rows through a DialogFragment holding its own list. Both need the
 * main looper idled before results are read.
 */
package com.melbenex.feature.setting.scan.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melbenex.R
import com.melbenex.data.local.sp.ScanConfigController
import com.melbenex.util.RecoveryFileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Rows of the scan settings: 0 picture header, 1 picture "without gallery", 2 picture minimum
 * size, 3 picture format, 4-7 the same for video, 8-10 audio (header, size, format), 11-13
 * document.
 */
@RunWith(RobolectricTestRunner::class)
class ScanSettingActivityTest {

    /** Started for a result, as the scan screen starts it. */
    private fun open(): ScanSettingActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ScanSettingActivity::class.java)
            .putExtra(ScanSettingActivity.KEY_REQUEST_UPDATE_CONFIG, true)
        return Robolectric.buildActivity(ScanSettingActivity::class.java, intent).setup().get()
    }

    private fun list(root: View, id: Int): RecyclerView = root.findViewById<RecyclerView>(id).apply {
        // A 1080 by 5000 pixel exact measure leaves room for all fourteen rows, so
        // findViewHolderForAdapterPosition finds even row 13. With a screen-sized layout the lower
        // rows could stay unbound, and the !! in row() would fail.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 5000)
    }

    /**
     * Measures and lays out the list again on each call, so a row read after a change comes from
     * the current layout.
     */
    private fun ScanSettingActivity.row(position: Int): View =
        list(window.decorView, R.id.rv_scan_setting_function).findViewHolderForAdapterPosition(position)!!.itemView

    private fun ScanSettingActivity.assertReturned(fileCategoryId: Int) {
        // A change must leave RESULT_OK, the update flag set to true and the id of the changed
        // category. The -1 default makes a missing id fail the comparison.
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
        val result = shadowOf(this).resultIntent
        assertTrue(result.getBooleanExtra(ScanSettingActivity.KEY_RESULT_IS_UPDATE_CONFIG, false))
        assertEquals(fileCategoryId, result.getIntExtra(ScanSettingActivity.KEY_RESULT_UPDATED_CONFIG_FILE_CATEGORY_ID, -1))
    }

    /** Taps a minimum-size row, types [text] and confirms. */
    private fun ScanSettingActivity.enterSize(position: Int, text: String) {
        row(position).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the dialog's view tree that returns the first EditText, so the
        // field is found by type rather than by id.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(dialog.window!!.decorView)!!.setText(text)
        // Confirming with the positive button triggers the save or the refusal the tests check.
        // The looper is then drained so the resulting toast or row update is posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun withoutGalleryToggleIsSavedAndReturned() {
        val screen = open()
        // Row 5 is the video "without gallery" switch.
        screen.row(5).findViewById<SwitchCompat>(R.id.sw_function_switch_item_button).performClick()

        assertTrue(ScanConfigController.isVideoScanWithoutGallery)
        // The picture setting is checked too, so the toggle must change only the video value.
        assertFalse(ScanConfigController.isPictureScanWithoutGallery)
        // 2 is the category id the screen returns for a video change, while audio changes return
        // 1.
        screen.assertReturned(2)
    }

    @Test
    fun minimumSizeInKbIsSavedInBytesAndReturned() {
        val screen = open()
        screen.enterSize(6, "5")

        // The dialog takes kilobytes: typing 5 saves 5 × 1024 = 5120 bytes.
        assertEquals(5 * 1024L, ScanConfigController.videoScanMinimumSize)
        // The row shows the value back in kilobytes, not the stored bytes.
        assertEquals("5", screen.row(6).findViewById<TextView>(R.id.tv_function_editor_item_input).text.toString())
        screen.assertReturned(2)
    }

    @Test
    fun minimumSizeOfZeroOrNothingIsRefusedWithAHint() {
        val screen = open()
        for (typed in listOf("0", "")) {
            // Row 9 is the audio minimum size, and both zero and empty input must be refused.
            screen.enterSize(9, typed)
            assertEquals(screen.getString(R.string.warn_input_file_size), ShadowToast.getTextOfLatestToast())
            // Clearing the toasts keeps the second pass from matching the hint left by the first
            // pass.
            ShadowToast.reset()
        }
        // Nothing was saved, so the audio minimum stays at 0 and no OK result was set.
        assertEquals(0L, ScanConfigController.audioScanMinimumSize)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun fileFormatDialogPickIsSavedAndReturned() {
        val screen = open()
        screen.row(10).performClick()
        ShadowLooper.idleMainLooper()
        // The format dialog is a DialogFragment found by tag once the looper has committed it. Its
        // list gets the same tall layout as the settings list.
        val dialog = screen.supportFragmentManager.findFragmentByTag("FileFormatDialogFragment") as DialogFragment
        val formats = list(dialog.requireDialog().window!!.decorView, R.id.rv_file_format)
        assertEquals(screen.getString(R.string.title_audio_format), dialog.requireDialog().findViewById<TextView>(R.id.tv_file_format_title).text)
        // "All" first, then 3GP, MP3, ...
        formats.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()

        // The pick is stored as the bare format name.
        assertEquals("MP3", ScanConfigController.audioFormat)
        // Scan category ids 1, 5 and 8 are audio.
        assertEquals(listOf("MP3", "MP3", "MP3"), listOf(1, 5, 8).map { RecoveryFileUtils.getFileFormatCategoryId(it) })
        // The row label becomes "Only" followed by the picked format.
        assertEquals("Only MP3", screen.row(10).findViewById<TextView>(R.id.tv_function_choice_item_category).text.toString())
        screen.assertReturned(1)
    }

    @Test
    fun savedValuesAreWhatTheScanReadsAndWhatTheScreenShowsAgain() {
        val first = open()
        // Changes two categories on one screen: the picture switch, the picture size set to 100
        // KB, and the document size set to 2 KB.
        first.row(1).findViewById<SwitchCompat>(R.id.sw_function_switch_item_button).performClick()
        first.enterSize(2, "100")
        first.enterSize(12, "2")

        // Scan category ids: 0, 4, 7 are pictures; 3 is documents.
        assertEquals(listOf(102400L, 102400L, 102400L), listOf(0, 4, 7).map { RecoveryFileUtils.getFileMinimumSize(it) })
        // 100 KB is 100 × 1024 = 102400 bytes for every picture scan id, and 2 KB for documents is
        // 2048 bytes.
        assertEquals(2 * 1024L, RecoveryFileUtils.getFileMinimumSize(3))

        // Showing the saved values is no change: nothing is returned.
        val again = open()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
        // The reopened screen reads the saved switch and sizes back into rows 1, 2 and 12, with
        // the sizes shown in kilobytes.
        assertTrue(again.row(1).findViewById<SwitchCompat>(R.id.sw_function_switch_item_button).isChecked)
        assertEquals("100", again.row(2).findViewById<TextView>(R.id.tv_function_editor_item_input).text.toString())
        assertEquals("2", again.row(12).findViewById<TextView>(R.id.tv_function_editor_item_input).text.toString())
    }
}
