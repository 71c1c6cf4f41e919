/*
 * Checks the splash start-up paths: consent and permissions leading to the main category grid, a
 * declined consent, a second start after consent, and a splash that is not its task's root.
 * Launching, idling and answering the consent dialog go through Host. The checks read
 * Robolectric's shadows and the consent flag saved in GlobalConfigController.
 */
package com.melbenex.feature.splash

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melbenex.Host
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.feature.main.MainActivity
import com.melbenex.feature.main.MainFileCategoryHelper
import com.melbenex.testing.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun launcherStartWithConsentAndPermissionsReachesTheCategoryGrid() {
        val splash = Host.launch()
        Host.idle()
        val main = Host.agreeAndAllow(splash)

        assertTrue(splash.isFinishing)
        assertTrue(main is MainActivity)
        val grid = main.findViewById<RecyclerView>(R.id.rv_main_category)
        // The expected labels come from the same helper that builds the grid's items, in its
        // order, so each grid child must show the matching name at the same index.
        val names = MainFileCategoryHelper.initFileCategoryItemList().map { main.getString(it.nameResId) }
        assertEquals(names, (0 until grid.childCount).map {
            grid.getChildAt(it).findViewById<TextView>(R.id.tv_main_file_category_item_name).text.toString()
        })
    }

    @Test
    fun declinedConsentClosesTheAppAndSavesNothing() {
        val splash = Host.launch()
        Host.idle()
        Host.dialog(splash)!!.dialog!!.findViewById<TextView>(R.id.btn_disagree).performClick()
        Host.idle()

        assertTrue(splash.isFinishing)
        assertFalse(GlobalConfigController.isAgreeChinaPrivacyPolicy)
        // No permission was requested, so declining stops before the permission step.
        assertNull(shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun agreedConsentIsSavedAndTheNextStartAsksForPermissionsAfterThreeSeconds() {
        val first = Host.launch()
        Host.idle()
        Host.dialog(first)!!.dialog!!.findViewById<TextView>(R.id.btn_authorize).performClick()
        assertTrue(GlobalConfigController.isAgreeChinaPrivacyPolicy)
        // The first splash is closed before the relaunch, so the second start runs with only the
        // saved consent carried over.
        first.finish()

        // the wait is a coroutine delay: it runs in real time
        val start = System.nanoTime()
        val again = Host.launch()
        // Consent is already saved, so the second start shows no dialog.
        assertNull(Host.dialog(again))
        LocalServer.await { shadowOf(again).lastRequestedPermission != null }
        // 3_000_000_000 ns is three seconds, measured from just before the launch.
        assertTrue(System.nanoTime() - start >= 3_000_000_000)
    }

    @Test
    fun aSplashThatIsNotTheTaskRootClosesWithoutAsking() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java)
        // This is set before setup(), so the activity already sees itself as not the task root
        // while it is created.
        shadowOf(controller.get()).setIsTaskRoot(false)
        val splash = controller.setup().get()
        Host.idle()

        assertTrue(splash.isFinishing)
        assertNull(Host.dialog(splash))
    }
}
