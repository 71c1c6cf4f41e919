/*
 * Checks the rate dialog that opens from the first row of the settings list. While its opening
 * star animation runs, a submit rates nothing. After the animation, the picked stars decide
 * between an email intent, a store intent or a toast. rate() reuses a dialog that is already open
 * and only opens one, and waits out the animation, when none is showing, so several ratings can
 * follow in one test.
 */
package com.melbenex.feature.rate

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.feature.setting.main.SettingActivity
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RateDialogFragmentTest {

    /**
     * Built per test instance, so each test starts with a fresh settings screen and an empty
     * started-activity queue.
     */
    private val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private val pkg = "file.recovery.restore.undelete.photo.recover.lost.video.cn"
    /**
     * The query suffix that both store intents are expected to end with.
     */
    private val referrer = "&referrer=utm_source%3Dnull%26utm_medium%3Dnull%26utm_campaign%3Dnull"

    private fun dialog() = settings.supportFragmentManager.findFragmentByTag("RateDialogFragment") as DialogFragment?

    /** The settings row "Rate", then [stars] and "submit"; returns what the app started. */
    private fun rate(stars: Int): Intent? {
        if (dialog() == null) {
            // Opening only when no dialog is showing lets a 0-star submit, which keeps the dialog
            // open, be followed by another rating without reopening; the 4 s idle covers the 3 s
            // of sweep and hold.
            openRateDialog()
            // the star sweep (2 x 1 s) and its 1 s hold end before the user picks stars
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        }
        val d = dialog()!!.requireDialog()
        d.findViewById<MaterialRatingBar>(R.id.rating_bar).rating = stars.toFloat()
        d.findViewById<View>(R.id.submit_button).performClick()
        ShadowLooper.idleMainLooper()
        // Null when the rating started nothing.
        return shadowOf(settings).nextStartedActivity
    }

    private fun openRateDialog() {
        settings.findViewById<RecyclerView>(R.id.rv_setting_module).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aSubmitDuringTheStarSweepRatesNothing() {
        // There is no 4 s idle here, so the submit lands during the sweep.
        openRateDialog()
        dialog()!!.requireDialog().findViewById<View>(R.id.submit_button).performClick()
        ShadowLooper.idleMainLooper()

        assertNull(shadowOf(settings).nextStartedActivity)
        assertNotNull(dialog())
        assertEquals(settings.getString(R.string.toast_rate_stars_not_rated), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun starsPickEmailOrStoreAndTheDialogIsMarkedShown() {
        // Set to true so the assertion below shows that opening the dialog sets it back to false.
        GlobalConfigController.isRateNeverShow = true

        assertNull(rate(0))
        assertEquals(settings.getString(R.string.toast_rate_stars_not_rated), ShadowToast.getTextOfLatestToast())
        assertNotNull(dialog())
        assertFalse(GlobalConfigController.isRateNeverShow)

        // Four stars lead to an email intent and close the dialog, so the next rate() opens a new
        // one.
        val email = rate(4)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:feedback@mail.example", email.data.toString().substringBefore('?'))
        assertNull(dialog())

        val store = rate(5)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=$pkg$referrer"), store.data)
    }

    @Test
    fun fiveStarsPreferThePlayStoreThenFallBackToTheWebPageThenAToast() {
        val pm = shadowOf(settings.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        // With the store app installed, the store intent is aimed at its package.
        assertEquals("com.android.vending", rate(5)!!.`package`)
        pm.deletePackage("com.android.vending")

        // Only apps that exist may be started: nothing opens market:// links, a browser opens the web page.
        shadowOf(settings.application).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg$referrer"))
        pm.addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // checkActivities(true) makes starts that resolve to nothing fail, so the store link falls
        // back to the web page that the added browser entry resolves.
        assertEquals(web.data, rate(5)!!.data)

        pm.removeResolveInfosForIntent(web, "browser")
        // With nothing resolving either link, nothing is started and the failure toast shows.
        assertNull(rate(5))
        assertEquals(settings.getString(R.string.toast_open_android_market_failed), ShadowToast.getTextOfLatestToast())
    }
}
