/*
 * Exercises the settings screen as reached from the main screen's toolbar, clicking its list rows
 * and the separate upgrade row and reading what Robolectric recorded: started intents, the
 * fragment manager and toasts. openSettings captures the intent the main screen starts and builds
 * SettingActivity from it, so the screen gets whatever extras a real navigation carries. clickRow
 * idles the main looper after each click, so posted work lands before the started-activity queue
 * is read. The upgrade test depends on order: it checks the Pro path first, waits for the startup
 * remote-config fetch, then serves a new config and waits for the Pro flag to drop.
 */
package com.melbenex.feature.setting.main

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.feature.main.MainActivity
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.feature.setting.about.AboutActivity
import com.melbenex.feature.setting.scan.main.ScanSettingActivity
import com.melbenex.testing.LocalServer
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.remoteconfig.TrcCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * Application context used to build the expected toast text from resources.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Opens the settings as a user does: the toolbar's navigation button on the main screen. */
    private fun openSettings(): SettingActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toolbar = main.findViewById<Toolbar>(R.id.tb_splash_bar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Checking the class name first confirms the toolbar button really targets settings before
        // that intent is reused to build the screen.
        assertEquals(SettingActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
    }

    private fun SettingActivity.clickRow(position: Int): Intent? {
        val list = findViewById<RecyclerView>(R.id.rv_setting_module)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // A click may post its work, such as committing a dialog fragment, so the looper is
        // drained before anything is read.
        ShadowLooper.idleMainLooper()
        // Returns null when the row started no activity, and each read removes the intent from
        // Robolectric's queue.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun rowsOpenRateScanSettingsAboutAndTheContactChooser() {
        val settings = openSettings()

        assertEquals(null, settings.clickRow(0))
        // Row 0 is expected to show the rating dialog, found by its fragment tag, instead of
        // starting an activity.
        assertTrue(settings.supportFragmentManager.findFragmentByTag("RateDialogFragment") is RateDialogFragment)

        assertEquals(ScanSettingActivity::class.java.name, settings.clickRow(1)!!.component?.className)
        assertEquals(AboutActivity::class.java.name, settings.clickRow(2)!!.component?.className)

        val chooser = settings.clickRow(3)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual email intent in EXTRA_INTENT, so the checks below read that
        // inner intent.
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // Only the part before any query string is compared, so parameters appended to the mailto
        // URI do not affect the check.
        assertEquals("mailto:feedback@mail.example", email.data.toString().substringBefore('?'))
    }

    @Test
    fun upgradeRowToastsWhenProAndOpensTheUpgradeScreenOtherwise() {
        val settings = openSettings()
        val upgradeRow = settings.findViewById<View>(R.id.i_setting_upgrade_container)

        // Pro: force_pro_enabled is absent from the remote config, and the app reads it as on.
        upgradeRow.performClick()
        // The expected text is the upgraded message formatted with the app name, both taken from
        // resources, so the check holds in any locale.
        assertEquals(app.getString(R.string.fill_has_upgraded_pro, app.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(settings).nextStartedActivity)

        // Not Pro: the remote config from the server turns force_pro_enabled off.
        LocalServer.await { TrcCache.getLastConfigId(app) != null } // the start's own fetch has landed
        LocalServer.setRemoteConfig("2", """{"app_force_pro_enabled": "NO"}""")
        // Asks the controller for a fresh config, which the local server now answers with the
        // config just set.
        AppRemoteConfigController.getInstance().refresh()
        // The flag reads false only once the new config has been applied, so the click below must
        // come after this wait.
        LocalServer.await { !GlobalConfigController.isPro }
        upgradeRow.performClick()
        assertEquals(ProUpgradeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
