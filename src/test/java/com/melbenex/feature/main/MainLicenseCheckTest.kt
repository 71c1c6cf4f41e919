/*
 * Starts MainActivity against a local stub server and checks its start-up licence check in each
 * case: a Pro key app, a logged-in sync, the once-a-day limit, unconfirmed in-house orders, the
 * recovery email query, a downgrade to free and the not-show-again choice. Each test prepares
 * state through the app's own controllers, a reflective login and Robolectric's package and
 * account managers. It then starts the activity and inspects the dialogs found by tag, the
 * activities started and the licence and order requests the server recorded.
 */
package com.melbenex.feature.main

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageInfo
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.melbenex.Host
import com.melbenex.constants.ThinkApiConstants
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.local.sp.UserConfigController
import com.melbenex.feature.account.ThinkAccountController
import com.melbenex.feature.account.bean.ThinkAccountInfo
import com.melbenex.feature.account.main.container.CompositeLoginActivity
import com.melbenex.feature.license.ProKeyController
import com.melbenex.feature.license.ThinkPurchaseApi
import com.melbenex.feature.license.ThinkPurchaseController
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos
import com.melbenex.feature.license.licensemanager.bean.LicenseStatus
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.purchase.payment.ThinkLicenseController
import com.melbenex.testing.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.LicenseHandler

/** MainActivity's licence check on each start (MainProHelper.checkLicense), against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class MainLicenseCheckTest {

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = LocalServer.server()
    /**
     * Written as the server records a request, method then path, so it compares directly with an
     * entry of calls().
     */
    private val licenseInfo = "GET ${LicenseHandler.PATH}/license_info"

    /** The licence and order requests the server got, without their query. */
    private fun calls() = server.requests.map { it.substringBefore('?') }.filter { "/api/license/" in it || "/api/order/" in it }

    @Before
    fun appOnTheLocalServer() {
        // The test goes on only once the app's account base URL is this server's address plus
        // /api, so the requests land on the stub; the staging flag is cleared as well.
        LocalServer.await { ThinkApiConstants.getThinkAccountBaseUrl() == server.address + "/api" }
        GlobalConfigController.isUseStagingServer = false
    }

    /**
     * Stores a session through the controller's declared saveUserSessionInfo, made accessible by
     * reflection, so the app sees a logged-in user without going through the login screen.
     */
    private fun logIn() = ThinkAccountController::class.java
        .getDeclaredMethod("saveUserSessionInfo", ThinkAccountInfo::class.java).apply { isAccessible = true }
        .invoke(ThinkAccountController.getInstance(app), ThinkAccountInfo().apply {
            email = "user@mail.example"; userId = "1"; token = "token"; name = "user"
        })

    /**
     * Registers a package under the Pro key's package name with Robolectric's package manager, so
     * the app finds the Pro key installed.
     */
    private fun installProKey() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ProKeyController.PRO_KEY_PACKAGE_NAME })

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun dialog(main: MainActivity, tag: String) =
        main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun click(dialog: DialogFragment?, which: Int) {
        (dialog!!.dialog as AlertDialog).getButton(which).performClick()
        Host.idle()
    }

    private fun license() = ThinkLicenseController.getInstance(app)

    @Test
    fun aProKeyWithoutLoginAsksToLogIn() {
        installProKey()
        val main = start().get()
        Host.idle()

        // With a Pro key but no session, the start shows the login prompt; its positive button
        // starts CompositeLoginActivity for a result.
        click(dialog(main, "AskUserToLoginForProKeyDialogFragment"), DialogInterface.BUTTON_POSITIVE)
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(CompositeLoginActivity::class.java.name, login.intent.component!!.className)
        // The login screen is requested with request code 3, and no licence or order request goes
        // out before the user logs in.
        assertEquals(3, login.requestCode)
        assertTrue(calls().isEmpty())
    }

    @Test
    fun aProKeyThatPlayLicensingRefusesIsShownInvalid() {
        logIn()
        installProKey()
        // A Google account is present here, unlike the next test, so the check gets past the
        // account step and is refused rather than failing.
        shadowOf(AccountManager.get(app)).addAccount(Account("user@gmail.example", "com.google"))
        // Set to now, so the reset to 0 asserted below can only come from the refusal.
        GlobalConfigController.refreshLicenseTimestamp = System.currentTimeMillis()
        val main = start().get()

        LocalServer.await { dialog(main, "ProKeyNotAllowedDialogFragment") != null }
        assertNull(dialog(main, "dialog_tag_check_pro_key_after_login"))
        assertFalse(license().isProLicense)
        // no refund leaves: its signing key (hidden) is not at hand here, so it counts as failed and the next start syncs
        assertTrue(calls().isEmpty())
        assertEquals(0L, GlobalConfigController.refreshLicenseTimestamp)
    }

    @Test
    fun aProKeyCheckWithoutGoogleAccountFailsAndRetryChecksAgain() {
        logIn()
        installProKey()
        val main = start().get()
        LocalServer.await { dialog(main, "ProKeyCheckFailedDialogFragment") != null }
        val failed = dialog(main, "ProKeyCheckFailedDialogFragment")

        click(failed, DialogInterface.BUTTON_POSITIVE)
        // The !== check proves the retry ran a new check and showed a new failure dialog, rather
        // than leaving the first one up.
        LocalServer.await { dialog(main, "ProKeyCheckFailedDialogFragment").let { it != null && it !== failed } }
        assertTrue(calls().isEmpty())
    }

    @Test
    fun aLoggedInUserIsSyncedAndTheRefusalKeepsTheUserFree() {
        logIn()
        start()

        // A logged-in start with no Pro key sends exactly one license_info request.
        LocalServer.await { calls() == listOf(licenseInfo) }
        // Leaves time for the stub's answer to be handled; without it the null and non-Pro checks
        // could run before the response arrives and pass regardless.
        Thread.sleep(200)
        assertNull(license().cachedLicenseInfo)
        assertFalse(license().isProLicense)
        // a failed sync is tried again at the next start
        assertEquals(0L, GlobalConfigController.refreshLicenseTimestamp)
    }

    @Test
    fun theLicenceIsSyncedAtMostOnceADay() {
        logIn()
        val hour = 3_600_000L
        // 23 hours since the last sync, so the start must send nothing; waiting 300 ms and idling
        // gives a request time to show up if one were sent.
        GlobalConfigController.refreshLicenseTimestamp = System.currentTimeMillis() - 23 * hour
        val main = start()
        Thread.sleep(300)
        Host.idle()
        assertTrue(calls().isEmpty())

        // 25 hours is past the day, so bringing the same activity back through restart sends one
        // license_info request, and the check runs again without recreating the activity.
        GlobalConfigController.refreshLicenseTimestamp = System.currentTimeMillis() - 25 * hour
        main.pause().stop().restart()
        LocalServer.await { calls() == listOf(licenseInfo) }
    }

    @Test
    fun anUnconfirmedPurchaseWithoutLoginAsksToLogInThenConfirmsTheOrder() {
        // An unconfirmed order paid with Alipay is cached while nobody is logged in, so the start
        // asks the user to log in first.
        ThinkPurchaseController.getInstance(app).cacheInhouseProSubsOrderInfo("order", "payment", ThinkPurchaseApi.PaymentMethod.Alipay)
        val controller = start()
        val main = controller.get()

        click(dialog(main, "AskUserToLoginForConfirmProInAppDialogFragment"), DialogInterface.BUTTON_POSITIVE)
        val login = shadowOf(main).nextStartedActivityForResult
        assertEquals(CompositeLoginActivity::class.java.name, login.intent.component!!.className)

        // the login screen returns OK: the order is confirmed once the main screen is back
        shadowOf(main).clearNextStartedActivities()
        // Mirrors a return from the login screen: the activity is stopped while away, the session
        // is saved before the OK result arrives, and the confirmation is expected once the
        // activity restarts and resumes.
        controller.pause().stop()
        logIn()
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null)
        controller.restart().resume()
        Host.idle()
        val confirm = shadowOf(main).nextStartedActivity
        assertEquals(ProUpgradeActivity::class.java.name, confirm.component!!.className)
        assertEquals(3, confirm.getIntExtra("start_purpose", 0))
    }

    @Test
    fun anUnconfirmedPurchaseOfALoggedInUserAsksToVerifyIt() {
        logIn()
        // The same cached order, this time paid with WeChat Pay and with a session, so the prompt
        // goes straight to confirming.
        ThinkPurchaseController.getInstance(app).cacheInhouseProSubsOrderInfo("order", "payment", ThinkPurchaseApi.PaymentMethod.WeChatPay)
        val main = start().get()

        click(dialog(main, "AskUserToConfirmProInAppDialogFragment"), DialogInterface.BUTTON_POSITIVE)
        val confirm = shadowOf(main).nextStartedActivity
        assertEquals(ProUpgradeActivity::class.java.name, confirm.component!!.className)
        assertEquals(3, confirm.getIntExtra("start_purpose", 0))
    }

    @Test
    fun otherwiseTheSavedRecoveryEmailIsQueriedAndTheRefusalShowsNothing() {
        // Only the saved recovery email and its query flag are set, with no session, key or order,
        // so the start reaches the email query.
        UserConfigController.recoveryEmail = "user@mail.example"
        GlobalConfigController.isShouldQueryEmailLicenseStatus = true
        val main = start().get()

        LocalServer.await { calls() == listOf("POST ${LicenseHandler.PATH}/find_license_status") }
        Host.idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is DialogFragment })
    }

    @Test
    fun aDowngradeFromProToFreeOpensTheUpgradeScreen() {
        // (test only) a cached in-house lifetime licence
        license().saveUserLicenseInfo(license().createThinkProLifetimeLicenseInfo("4",
            ThinkLicenseController.THINK_LICENSE_SOURCE_TYPE_THINKSTORE, LicenseStatus.OK))
        val main = start().get()
        Host.idle()
        assertNull(shadowOf(main).nextStartedActivity)

        // the licence becomes free, as a sync that answers Free saves it
        license().saveUserLicenseInfo(LicenseInfos.FreeThinkLicenseInfo().apply {
            productId = "4"; licenseStatus = LicenseStatus.OK
        })
        // Saving the free licence alone, with no restart, makes the main screen open
        // ProUpgradeActivity with the in-house-lifetime-to-free downgrade flag.
        val upgrade = shadowOf(main).nextStartedActivity
        assertEquals(ProUpgradeActivity::class.java.name, upgrade.component!!.className)
        assertEquals(ThinkLicenseController.LICENSE_DOWNGRADED_FLAG_INHOUSE_PRO_LIFETIME_TO_FREE,
            upgrade.getIntExtra("downgrade_type", 0))
        assertFalse(license().isProLicense)
    }

    @Test
    fun notShowAgainStopsTheQueryOfTheRecoveryAccountInUse() {
        GlobalConfigController.isShouldQueryEmailLicenseStatus = true
        GlobalConfigController.isShouldQueryPhoneLicenseStatus = true
        val main = start().get()

        // Trace: with phone true, the negative button clears the phone flag and leaves the email
        // flag true; with phone false, it clears the email flag, and the phone flag stays false
        // from the first pass.
        for (phone in listOf(true, false)) {
            GlobalConfigController.isUsingPhoneForRecovery = phone
            // The dialog is shown directly under the tag refresh instead of waiting for the start
            // to raise it.
            MainActivity.AskUserToLoginForRefreshProLicenseDialogFragment.newInstance().showSafely(main, "refresh")
            Host.idle()
            click(dialog(main, "refresh"), DialogInterface.BUTTON_NEGATIVE)
            assertFalse(GlobalConfigController.isShouldQueryPhoneLicenseStatus)
            assertEquals(phone, GlobalConfigController.isShouldQueryEmailLicenseStatus)
        }
    }
}
