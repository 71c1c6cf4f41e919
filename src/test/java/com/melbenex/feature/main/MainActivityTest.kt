/*
 * Runs MainActivity under Robolectric and checks where its entry points lead. The toolbar's
 * navigation button starts SettingActivity, and the recover-photos button and each category tile
 * start ScanActivity with their own file_category_id extra. Each click's intent is read back
 * through the shadow's nextStartedActivity, which hands out started intents one at a time.
 */
package com.melbenex.feature.main

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.melbenex.Host
import com.melbenex.R
import com.melbenex.feature.scan.ScanActivity
import com.melbenex.feature.setting.main.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun toolbarRecoverPhotosAndEachCategoryTileStartTheirScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idle()

        // the toolbar's navigation button opens the settings
        main.findViewById<Toolbar>(R.id.tb_splash_bar).let { bar ->
            (0 until bar.childCount).map(bar::getChildAt).first { it is ImageButton }.performClick()
        }
        assertEquals(SettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // "recover photos" scans pictures (category 0), each tile its own category
        val taps = listOf(main.findViewById<View>(R.id.tv_main_recover_photos)) +
            main.findViewById<RecyclerView>(R.id.rv_main_category).let { grid -> (0 until grid.childCount).map { grid.getChildAt(it) } }
        // Taps in order and takes one started intent per tap, so each id belongs to the tap just
        // made; a missing extra would read as -1.
        val ids = taps.map {
            it.performClick()
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(ScanActivity::class.java.name, intent.component!!.className)
            intent.getIntExtra("file_category_id", -1)
        }
        // The first id is the recover-photos button and the rest follow the grid's child order;
        // childCount counts only attached rows, so all six tiles must be laid out for this list to
        // match.
        assertEquals(listOf(0, 2, 1, 3, 7, 9, 8), ids)
    }
}
