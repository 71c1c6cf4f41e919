/*
 * Checks that the recovery record screen, started with no extras, lists the files found in a fixed
 * folder on external storage newest first, and shows each file's size in its row. The files are
 * written before the activity is built, and the test waits for the adapter to fill before reading
 * it.
 */
package com.melbenex.feature.setting.refund.recovery

import android.os.Environment
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenex.testing.LocalServer
import file.recovery.restore.undelete.photo.recover.lost.video.cn.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecoveryRecordActivityTest {

    @Test
    fun explicitIntentListsTheRecoveredFilesNewestFirst() {
        val dir = File(Environment.getExternalStorageDirectory(), "DCIM/MelbeNex").apply { mkdirs() }
        File(dir, "20240101120000000.jpg").writeBytes(ByteArray(2048))
        // 3 × 1024 × 1024 bytes, so the expected 3MB label means sizes are scaled by 1024 per
        // unit.
        File(dir, "20240301120000000.mp4").writeBytes(ByteArray(3 * 1024 * 1024))

        val screen = Robolectric.buildActivity(RecoveryRecordActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_recovery_record)
        val adapter = list.adapter as RecoveryRecordAdapter
        LocalServer.await { adapter.data.isNotEmpty() } // the folder is read off the main thread

        // The mp4 has both the later name and the later write, and it must come first.
        assertEquals(listOf("20240301120000000.mp4", "20240101120000000.jpg"), adapter.data.map { it.name })
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("3MB", first.findViewById<TextView>(R.id.tv_recovery_record_item_size).text.toString())
    }
}
