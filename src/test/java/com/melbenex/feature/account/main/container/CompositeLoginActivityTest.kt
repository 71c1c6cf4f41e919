/*
 * Robolectric tests of the code-login screen against a local stub server. They cover sending a
 * code to an email or phone, the resend countdown, wrong and right codes, the jump-over dialog
 * that records a recovery email or phone, and one-click login. The top-level helpers drive the
 * screen as a user would and read the code the stub handed out, so other test files can reuse
 * them. Before each test, setUp waits until the account API base URL is the local server.
 * Assertions count the requests the server saw by method and path, and read saved config and the
 * event log file.
 */
package com.melbenex.feature.account.main.container

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.melbenex.R
import com.melbenex.constants.ThinkApiConstants
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.local.sp.UserConfigController
import com.melbenex.feature.account.ThinkAccountController
import com.melbenex.feature.account.main.login.OtherWayLoginFragment
import com.melbenex.feature.account.main.verification.VerificationCodeFragment
import com.melbenex.feature.main.MainActivity
import com.melbenex.testing.LocalServer
import com.melbenex.ui.dialogfragment.DialogFragments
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
import org.robolectric.shadows.ShadowToast
import stubserver.VerificationCodeHandler
import java.time.Duration

private const val EMAIL = "user@example.com"
/**
 * Eleven digits starting with 13; the malformed-entry test shows that ten digits, or 12 in place
 * of 13, are refused.
 */
private const val PHONE = "13812345678"

/** The login screen as MainActivity's dialogs start it (for a result). */
internal fun openLogin(): CompositeLoginActivity = Robolectric.buildActivity(CompositeLoginActivity::class.java).setup().get()

/** The user has the code sent to [account]: the code page opens. */
internal fun sendCode(login: CompositeLoginActivity, account: String) {
    login.findViewById<EditText>(R.id.et_account).setText(account)
    login.findViewById<View>(R.id.btn_get_verification_code).performClick()
    // Waits until the code page is resumed, not merely added, so the caller's checks of the
    // request count, account label and toast see a finished send.
    LocalServer.await { login.supportFragmentManager.fragments.any { it is VerificationCodeFragment && it.isResumed } }
}

/** The user types the code that the server sent to [account] and submits it. */
internal fun submitCode(login: CompositeLoginActivity, account: String, code: String = sentCode(account)) {
    login.findViewById<EditText>(R.id.et_account_verify).setText(code)
    login.findViewById<View>(R.id.btn_submit).performClick()
}

/**
 * The !! fails the test at once when the stub recorded no code for the account, for instance when
 * no send reached it.
 */
internal fun sentCode(account: String): String = VerificationCodeHandler.getSentCode(LocalServer.server(), account)!!

/** The app talks to the account API that remote config names (the local server), once the config is in. */
internal fun useTheAccountServer() {
    // Staging is switched off first; the wait then ends only when the account base URL equals the
    // local server's address plus /api, so no test request goes out earlier.
    GlobalConfigController.isUseStagingServer = false
    LocalServer.await { ThinkApiConstants.getThinkAccountBaseUrl() == LocalServer.server().address + "/api" }
}

@RunWith(RobolectricTestRunner::class)
class CompositeLoginActivityTest {

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val server = LocalServer.server()

    @Before
    fun setUp() = useTheAccountServer()

    /**
     * Runs only the tasks already due on the main looper and does not move the clock; the resend
     * test advances the clock separately.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A missing tag, or a dialog that is not an AlertDialog, makes the cast throw and fails the
     * test.
     */
    private fun dialog(activity: FragmentActivity, tag: String) =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * Counts the recorded requests that contain path as text, so "send_verification" matches both
     * the email and the phone send endpoints.
     */
    private fun requests(path: String) = server.requests.count { path in it }

    /** the names of the events that reached the Umeng replacement */
    private fun events() =
        java.io.File(app.filesDir, "umeng_events.log")
            .readLines().map { org.json.JSONObject(it).optString("name") }

    /**
     * Enters the login screen the way navigation does: a plain host calls
     * startLoginFromNavigation, and the intent it started builds the screen with that entry
     * point's extras.
     */
    private fun loginFromNavigation(): CompositeLoginActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CompositeLoginActivity.startLoginFromNavigation(host)
        return Robolectric.buildActivity(CompositeLoginActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** Types into the jump-over dialog and taps OK. */
    private fun jumpOver(login: CompositeLoginActivity, text: String): AlertDialog {
        // The dialog is looked up only after idling, because a DialogFragment's show is committed
        // when the main looper runs.
        login.findViewById<View>(R.id.tv_jump_over).performClick()
        idle()
        return dialog(login, CompositeLoginActivity.DIALOG_TAG_JUMP_OVER).apply {
            findViewById<EditText>(R.id.et_email_or_phone_number)!!.setText(text)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
    }

    /**
     * The login screen is built from the very intent the main screen's ask-to-login dialog started
     * for a result, so the whole entry path is covered.
     */
    @Test
    fun fromMainScreenDialogAnEmailGetsItsCodeAndTheCodePageOpens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DialogFragments.AskUserToLoginForProKeyDialogFragment.newInstance().showSafely(main, "AskLogin")
        idle()
        dialog(main, "AskLogin").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(CompositeLoginActivity::class.java.name, started.intent.component!!.className)
        val login = Robolectric.buildActivity(CompositeLoginActivity::class.java, started.intent).setup().get()

        sendCode(login, EMAIL)
        assertEquals(1, requests("POST /api/mail/send_verification_email"))
        assertEquals(6, sentCode(EMAIL).length)
        assertEquals(EMAIL, login.findViewById<TextView>(R.id.tv_account).text.toString())
        assertEquals("A verification code has been sent to $EMAIL.", ShadowToast.getTextOfLatestToast().toString())
    }

    @Test
    fun aPhoneCodeResentAfterTheCountdownLogsInAndTheScreenReturnsOk() {
        val login = openLogin()
        sendCode(login, PHONE)
        val send = "POST /api/phone/send_verification_message"
        // resend is locked while the 60 s count down
        val resend = login.findViewById<TextView>(R.id.tv_resend)
        assertFalse(resend.isEnabled)
        resend.performClick()
        idle()
        assertEquals(1, requests(send))
        // then the "no code" help sends a new one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(resend.isEnabled)
        login.findViewById<View>(R.id.tv_not_receive_verify_code).performClick()
        idle()
        // The negative button of the no-code dialog is the one that resends. The wait covers both
        // the second send and the sending dialog closing, so the submit below cannot overlap it.
        dialog(login, "tag_no_verification_code_dialog_fragment").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        LocalServer.await { requests(send) == 2 && login.supportFragmentManager.findFragmentByTag("SendVerificationCodeDialog") == null }

        submitCode(login, PHONE)
        LocalServer.await { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(1, requests("POST /api/account/phone_login"))
        assertEquals(1, requests("GET /api/license/license_info"))
        assertEquals(PHONE, ThinkAccountController.getInstance(app).savedAccountInfo.phoneNumber)
        assertEquals(PHONE, UserConfigController.recoveryAccount)
        assertTrue(GlobalConfigController.isUsingPhoneForRecovery)
    }

    @Test
    fun withASimOneClickLoginIsTriedAndTheCodeWaysStayWhenItIsNotAvailable() {
        // The SIM and network country codes are set before the screen opens; with them the page's
        // arguments turn one-click login on.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimCountryIso("cn")
            setNetworkCountryIso("cn")
        }
        val login = openLogin()
        idle()
        val page = login.supportFragmentManager.fragments.filterIsInstance<OtherWayLoginFragment>().single()
        assertTrue(page.requireArguments().getBoolean(CompositeLoginActivity.KEY_ARGS_ONE_CLICK_LOGIN_ENABLED))
        // Although one-click login is enabled, its views stay hidden and the code button shows,
        // because it is not available in this test.
        for (id in listOf(R.id.img_one_click_login, R.id.tv_one_click_login, R.id.tv_service_provider)) {
            assertEquals(View.GONE, login.findViewById<View>(id).visibility)
        }
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btn_get_verification_code).visibility)
        assertEquals(0, requests("/api/account/"))
    }

    @Test
    fun jumpOverSavesThePhoneAndAQqNumberBecomesAnEmail() {
        val login = loginFromNavigation()
        // no email: the QQ number (digits only) is taken as <number>@qq.com
        jumpOver(login, "").findViewById<View>(R.id.tv_no_email)!!.performClick()
        idle()
        dialog(login, CompositeLoginActivity.DIALOG_TAG_NO_EMAIL).apply {
            val number = findViewById<EditText>(R.id.et_qq_number)!!
            number.setText("12a45")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            assertEquals(View.VISIBLE, findViewById<View>(R.id.tv_error_message)!!.visibility)
            number.setText("12345")
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("12345@qq.com", login.findViewById<EditText>(R.id.et_account).text.toString())

        jumpOver(login, PHONE)
        assertEquals(PHONE, UserConfigController.recoveryPhoneNumber)
        assertTrue(GlobalConfigController.isUsingPhoneForRecovery)
        assertTrue(GlobalConfigController.isShouldQueryPhoneLicenseStatus)
        assertTrue("NavigationUsePhoneNumber" in events() && "NavigationUseEmail" !in events())
        assertTrue(GlobalConfigController.navigationFinishedTime > 0)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun jumpOverTakesAValidEmailOnly() {
        val login = loginFromNavigation()
        // An address without a domain suffix shows the error tip and leaves the screen open.
        val dialog = jumpOver(login, "user@example")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.tv_error_tips)!!.visibility)
        assertFalse(login.isFinishing)

        // The surrounding spaces are removed before the address is checked and saved, since the
        // saved value equals EMAIL exactly.
        jumpOver(login, " $EMAIL ")
        assertEquals(EMAIL, UserConfigController.recoveryEmail)
        assertFalse(GlobalConfigController.isUsingPhoneForRecovery)
        assertTrue(GlobalConfigController.isShouldQueryEmailLicenseStatus)
        assertTrue("NavigationUseEmail" in events() && "NavigationUsePhoneNumber" !in events())
        assertTrue(login.isFinishing)
    }

    @Test
    fun anEmptyOrMalformedEmailOrPhoneSendsNoCode() {
        val login = openLogin()
        val tips = login.findViewById<View>(R.id.tv_account_error_tips)
        // Blank input hides the tip and the others show it. Ten digits, a leading 12, and +86
        // followed by too few digits all count as malformed phones.
        for (entry in listOf("   ", "user@", "user example.com", "1381234567", "12812345678", "+8613812345")) {
            login.findViewById<EditText>(R.id.et_account).setText(entry)
            login.findViewById<View>(R.id.btn_get_verification_code).performClick()
            idle()
            assertEquals(entry, if (entry.isBlank()) View.GONE else View.VISIBLE, tips.visibility)
        }
        assertEquals(0, requests("send_verification"))
        // a China number with its country code is a phone
        sendCode(login, "+86$PHONE")
        assertEquals(1, requests("POST /api/phone/send_verification_message"))
    }

    @Test
    fun aWrongCodeIsRefusedAndTheRightOneIsSavedForTheNextStart() {
        val login = openLogin()
        sendCode(login, EMAIL)
        val right = sentCode(EMAIL)
        // Whichever of 000000 and 111111 differs from the real code is submitted, so the wrong try
        // cannot match by chance.
        submitCode(login, EMAIL, if (right == "000000") "111111" else "000000")
        // Two toasts are awaited: the one from sending the code and the one for the wrong code.
        LocalServer.await { requests("POST /api/account/login") == 1 && ShadowToast.shownToastCount() == 2 }
        assertEquals("The verification code is wrong or has expired.", ShadowToast.getTextOfLatestToast().toString())
        assertFalse(login.isFinishing)
        assertFalse(ThinkAccountController.getInstance(app).isAccountLoggedIn)

        submitCode(login, EMAIL, right)
        LocalServer.await { login.isFinishing }
        val saved = app.getSharedPreferences("AccountProfile", 0).getString("AccountInfo", null)!!
        assertFalse(EMAIL in saved)

        // The checks after startAsNewProcess are the "next start" of the test name. The saved
        // account must still give the email, a 32-character token and an email login.
        LocalServer.startAsNewProcess()
        ThinkAccountController.getInstance(app).savedAccountInfo.let {
            assertEquals(EMAIL, it.email)
            assertEquals(32, it.token.length)
            assertFalse(it.isPhoneLogin)
        }
        assertTrue(ThinkAccountController.getInstance(app).isAccountLoggedIn)
        assertNull(ThinkAccountController.getInstance(app).accountRecoveryPhoneNumber)
    }
}
