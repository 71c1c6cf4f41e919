/*
 * Drives the Pro upgrade screen under Robolectric against a local order server, checking which
 * product, order and payment requests it sends and what it shows for each answer. Each test first
 * sets up the region, the session, the remote config or the server's data file. It then opens the
 * screen from a throwaway host activity and waits on the server's request log, visible views,
 * dialog fragments or the latest toast. Remote config moves from the app start's config id "1" to
 * id "2" through remoteConfig. Purchase state is read back from the purchase controller and WeChat
 * pay client singletons.
 */
package com.melbenex.feature.purchase

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.feature.account.ThinkAccountController
import com.melbenex.feature.account.bean.ThinkAccountInfo
import com.melbenex.feature.account.main.container.CompositeLoginActivity
import com.melbenex.feature.license.ThinkPurchaseApi
import com.melbenex.feature.license.ThinkPurchaseController
import com.melbenex.feature.purchase.payment.ThinkLicenseController
import com.melbenex.feature.purchase.payment.wechat.WeChatPayClient
import com.melbenex.testing.LocalServer
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.remoteconfig.TrcCache
import file.recovery.restore.undelete.photo.recover.lost.video.cn.wxapi.WXPayEntryActivity
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubserver.OrderHandler
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProUpgradeActivityTest {

    /**
     * The application context that the singletons and the shadowed system services below are
     * looked up from.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The server keeps each request it received as a text line; requests() filters that log by
     * path.
     */
    private val server = LocalServer.server()
    /**
     * These are getters, so each use calls getInstance again rather than keeping a reference taken
     * when the test instance was built.
     */
    private val purchases get() = ThinkPurchaseController.getInstance(app)
    private val weChat get() = WeChatPayClient.getInstance(app)

    @Before
    fun useTheOrderServer() {
        GlobalConfigController.isUseStagingServer = false
        // Waiting for config id "1" makes each test start after the app start's own remote config
        // fetch has been cached, so a later change to id "2" can be waited for.
        LocalServer.await { TrcCache.getLastConfigId(app) == "1" }
    }

    /**
     * This is a substring match on the whole request line. A path may carry a trailing id, as in
     * query_wechat_trade/order-left, and the line also holds the method and query, which tests
     * check with startsWith("POST") and "region=CN".
     */
    private fun requests(path: String) = server.requests.filter { "${OrderHandler.PATH}/$path" in it }

    private fun remoteConfig(vararg values: Pair<String, String>) {
        // Every config carries app_CampaignName. The caller's pairs come after it in mapOf, so a
        // pair with the same key would replace it.
        LocalServer.setRemoteConfig("2", JSONObject(mapOf("app_CampaignName" to "{server}/api", *values)).toString())
        AppRemoteConfigController.getInstance().refresh()
        // Waiting for id "2" ensures the refreshed config is stored before the screen opens; a
        // second call in the same test passes the wait at once, since the id is already "2".
        LocalServer.await { TrcCache.getLastConfigId(app) == "2" }
    }

    /** Purchase records that the order server's data file lists (Google Play tokens, WeChat contracts). */
    private fun serverData(key: String, value: JSONObject) {
        val file = server.getDataFile(OrderHandler.DATA_FILE).toPath()
        // put replaces the whole value under key, so a later call for the same key drops that
        // key's earlier entries; the Play purchase test relies on this when only token-inapp
        // remains.
        Files.writeString(file, JSONObject(Files.readString(file)).put(key, value).toString())
    }

    private fun inChina() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Without these two calls the product request carries region=US, as the Play test checks.
        telephony.setSimCountryIso("cn")
        telephony.setNetworkCountryIso("cn")
    }

    /** A session as the login screen leaves it (logging in is CompositeLoginActivity's job). */
    private fun logIn() {
        val account = ThinkAccountInfo().apply { userId = "10001"; name = "user"; token = "token"; email = "user@example.com" }
        // The method is called by name through reflection, so renaming saveUserSessionInfo or
        // changing its parameter fails only at run time.
        ReflectionHelpers.callInstanceMethod<Any>(ThinkAccountController.getInstance(app), "saveUserSessionInfo",
            ClassParameter.from(ThinkAccountInfo::class.java, account))
    }

    /**
     * Built on first use, once per test instance; its shadow records the intents that the start
     * helpers send.
     */
    private val host by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun openUpgrade(): ProUpgradeActivity {
        ProUpgradeActivity.start(host)
        // nextStartedActivity takes the intent off the host's queue, so each call builds the
        // screen from the intent its own start() just sent.
        return Robolectric.buildActivity(ProUpgradeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun openToConfirm(): ProUpgradeActivity {
        // Opens the screen through startToConfirmOrderAfterLogin instead of start; the tests that
        // confirm cached orders go this way.
        ProUpgradeActivity.startToConfirmOrderAfterLogin(host)
        return Robolectric.buildActivity(ProUpgradeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun ProUpgradeActivity.awaitProducts() {
        // The pay container turning visible marks the product list as loaded; the extra 100 ms of
        // main looper time then runs what that load posted.
        LocalServer.await { requireViewById<View>(R.id.cl_pro_upgrade_pay_container).visibility == View.VISIBLE }
        idle(Duration.ofMillis(100))
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * ViewModelProvider hands back the screen's own ProUpgradeViewModel, so values set here are
     * seen by the screen.
     */
    private fun ProUpgradeActivity.viewModel() = ViewModelProvider(this)[ProUpgradeViewModel::class.java]

    /** What choosing WeChat in the payment list sets (the list offers Alipay only). */
    private fun ProUpgradeActivity.chooseWeChatPay() = viewModel().apply {
        isWeChatPaySelected = true
        inhouseProPayMethod = ProUpgradeViewModel.InhouseProPayMethod.WeChatPay
    }

    private fun ProUpgradeActivity.texts(listId: Int, textId: Int): List<String> {
        val list = requireViewById<RecyclerView>(listId)
        // Only attached children are read, so rows not laid out are missing from the result.
        return (0 until list.childCount).map { list.getChildAt(it).requireViewById<TextView>(textId).text.toString() }
    }

    private fun ProUpgradeActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun ProUpgradeActivity.pay() {
        requireViewById<View>(R.id.tv_pro_upgrade_pay).performClick()
        idle(Duration.ofMillis(100))
    }

    /**
     * Throws if no fragment has the tag or its dialog is not an AlertDialog, so callers first wait
     * for the fragment, as the Play and contract tests do.
     */
    private fun ProUpgradeActivity.dialog(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * Walks the view tree depth-first; buttons are TextViews, so their labels are included.
     */
    private fun textsOf(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun AlertDialog.texts() = textsOf(window!!.decorView)

    /**
     * Only the latest toast is compared, so a toast that is replaced by another before a poll is
     * not seen.
     */
    private fun awaitToast(text: String) = LocalServer.await { ShadowToast.getTextOfLatestToast() == text }

    /** The intent that WeChat sends back after a payment, made with the WeChat SDK's own sender. */
    private fun weChatPayResponse(errCode: Int): Intent {
        val extras = Bundle().apply {
            // PayResp writes its fields into the bundle; errCode picks the outcome,
            // BaseResp.ErrCode.ERR_OK in the paid test.
            PayResp().also { it.errCode = errCode }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        // The SDK sender starts an activity aimed at WXPayEntryActivity from the app context, and
        // the shadow application hands that intent back, so the entry activity gets the extras
        // built here.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "weixin://sendresp"
            flags = MMessageActV2.Args.INVALID_FLAGS
            bundle = extras
        })
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun inChinaTheScreenShowsTheInhouseProductsPricesCountdownAndPaymentMethods() {
        inChina()
        // 24 h minus 30 min is 23:30:00, and the milliseconds that pass before the screen reads
        // the clock make it 23:29:59, hence "23" and "29" below.
        GlobalConfigController.startUseTime = System.currentTimeMillis() - 30 * 60_000
        val screen = openUpgrade()
        screen.awaitProducts()

        val productRequests = requests("inhouse_product_items")
        assertEquals(1, productRequests.size)
        // The first product request names the region and no sku_str; the contract test's second
        // request is the one that filters by sku.
        assertTrue("region=CN" in productRequests[0] && "sku_str" !in productRequests[0])
        assertEquals(listOf("Pro for 1 month", "Pro for 1 year", "Pro for life"),
            screen.texts(R.id.rv_pro_upgrade_option, R.id.tv_pro_upgrade_option_item_name))
        assertEquals(listOf("CN¥18.00", "CN¥58.80", "CN¥128.00"),
            screen.texts(R.id.rv_pro_upgrade_option, R.id.tv_pro_upgrade_option_item_price))
        // the recommended year, 40% off
        assertEquals("Total: CN¥58.80", screen.text(R.id.tv_pro_upgrade_total_payment))
        // CN¥58.80 at 40% off implies a full price of 98.00, and 98.00 − 58.80 = 39.20.
        assertEquals("You save CN¥39.20", screen.text(R.id.tv_pro_upgrade_discount))
        val payments = screen.requireViewById<RecyclerView>(R.id.rv_pro_upgrade_payment).adapter as ProUpgradePaymentAdapter
        // Alipay is the only method listed; WeChat is chosen through chooseWeChatPay instead.
        assertEquals(listOf("Alipay"), payments.data.map { app.getString(it.nameResId) })
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.rv_pro_upgrade_payment).visibility)
        // a day from the first use, half an hour ago
        assertEquals("23", screen.text(R.id.tv_limited_time_hour))
        assertEquals("29", screen.text(R.id.tv_limited_time_minute))
        assertTrue(requests("iab_product_items").isEmpty())
    }

    @Test
    fun elsewhereThePlayProductsAreAskedAndPlayBillingIsUnavailable() {
        val screen = openUpgrade()
        // Without inChina the region is US, so the Play product list is asked for, and billing
        // turns out unavailable, which the screen shows as a dialog.
        LocalServer.await { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertTrue("region=US" in requests("iab_product_items").single())
        assertTrue(requests("inhouse_product_items").isEmpty())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(app.getString(R.string.dialog_content_gp_billing_unavailable) in dialog.texts())
        // Confirming that dialog shows a toast and finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(Duration.ofMillis(100))
        assertEquals(app.getString(R.string.common_google_play_services_unsupported_text), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun payingWhileLoggedOutAsksToLogInFirst() {
        inChina()
        val screen = openUpgrade()
        screen.awaitProducts()
        screen.pay()

        // No remote config is set here, so paying while logged out shows a toast and opens login
        // with request code 1 before any order is made.
        assertEquals(app.getString(R.string.verify_email_first), ShadowToast.getTextOfLatestToast())
        val login = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CompositeLoginActivity::class.java.name, login.intent.component?.className)
        assertEquals(1, login.requestCode)
        assertTrue(requests("order_inhouse_license").isEmpty())
    }

    @Test
    fun alipayCreatesAnOrderAndEndsUnpaid() {
        // With app_3rdPartyPayNotLoginEnabled set to YES, a logged-out user can pay, so the order
        // is posted without a login step.
        remoteConfig("app_3rdPartyPayNotLoginEnabled" to "YES")
        inChina()
        val screen = openUpgrade()
        screen.awaitProducts()
        screen.pay()

        // The cancelled toast ends the flow: no purchase is cached and none is tracked.
        awaitToast(app.getString(R.string.pay_cancelled))
        assertTrue(requests("order_inhouse_license").single().startsWith("POST"))
        assertFalse(purchases.hasCachedProPurchases())
        assertTrue(requests("track_purchase").isEmpty())
    }

    @Test
    fun weChatPayCreatesAnOrderAndSaysWeChatIsNotInstalled() {
        remoteConfig("app_3rdPartyPayNotLoginEnabled" to "YES")
        inChina()
        val screen = openUpgrade()
        screen.awaitProducts()
        screen.chooseWeChatPay()
        screen.pay()

        // The toast carries a code in parentheses after the not-installed message. The order and
        // the prepay info were both requested first, and no pay order id is kept.
        awaitToast(app.getString(R.string.pay_with_wechat_not_install) + " (-3)")
        assertEquals(1, requests("order_inhouse_license").size)
        assertEquals(1, requests("generate_wechat_prepay_info").size)
        assertNull(weChat.lastPayOrderId)
        // the screen still opens WeChat, a second after its loading dialog
        LocalServer.await { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(screen).nextStartedActivity.component?.className)
        assertFalse(purchases.hasCachedProPurchases())
    }

    @Test
    fun weChatContractPayLoadsItsProductsAndShowsItsProtocolFirst() {
        // Contract pay needs both YES flags; the product info JSON names the item that the extra
        // product request asks for by sku_str.
        remoteConfig("app_3rdPartyPayNotLoginEnabled" to "YES", "app_EnableWechatContractPay" to "YES",
            "gv_WeChatContractPayProductInfoJson" to """{"inhouse_product_items": [{"product_item_id": "pro_1m_contract"}]}""")
        inChina()
        val screen = openUpgrade()
        screen.awaitProducts()
        // Contract products come from a second inhouse_product_items request, made after the first
        // list is shown.
        LocalServer.await { requests("inhouse_product_items").size == 2 }
        assertEquals(1, requests("inhouse_product_items").count { "sku_str=pro_1m_contract" in it })

        screen.chooseWeChatPay()
        // Selecting row 0, the month product, with WeChat chosen shows the contract section.
        screen.requireViewById<RecyclerView>(R.id.rv_pro_upgrade_option).getChildAt(0).performClick()
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.ll_pro_upgrade_contract_container).visibility)
        screen.pay()
        // The protocol dialog shows the month price, and no order exists until the dialog is
        // accepted.
        val protocol = screen.dialog("AskConfirmWechatContractProtocolDialog")
        assertTrue(protocol.texts().any { "¥18.00" in it })
        assertTrue(requests("order_inhouse_license").isEmpty())

        protocol.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitToast(app.getString(R.string.pay_with_wechat_not_install) + " (-3)")
        // Accepting asks for the contract's preentrust info rather than prepay info, and no
        // contract order id is kept.
        assertEquals(1, requests("generate_wechat_preentrust_info").size)
        assertNull(weChat.lastContractPayOrderId)
    }

    @Test
    fun aPaidWeChatResponseIsStoredAndTheScreenKeepsTheOrderAndAsksToLogIn() {
        inChina()
        // the order that the app sent to WeChat
        weChat.setLastPayOrderId("order-wx")
        // The entry activity takes the ERR_OK response, records "success" for the order id set
        // above, and finishes at once.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, weChatPayResponse(BaseResp.ErrCode.ERR_OK)).setup().get()
        assertTrue(entry.isFinishing)
        assertEquals("success", weChat.getPayResult("order-wx"))

        val screen = openUpgrade()
        // On opening, the screen finds the stored result, tracks the purchase, caches the order as
        // a WeChat Pay order and clears the pending id; because the result is known, it never
        // queries the trade.
        LocalServer.await { requests("track_purchase").isNotEmpty() }
        val order = purchases.cachedInhouseProSubsOrderInfo
        assertEquals("order-wx", order.orderId)
        assertEquals(ThinkPurchaseApi.PaymentMethod.WeChatPay, order.paymentMethod)
        assertNull(weChat.lastPayOrderId)
        assertTrue(requests("query_wechat_trade").isEmpty())

        // While logged out, the screen asks the user to log in to confirm the purchase. Accepting
        // opens login with request code 3, not the 1 used when paying, and no Pro licence exists
        // yet.
        screen.dialog("AskToLoginForConfirmProPurchaseDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(Duration.ofMillis(100))
        val login = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CompositeLoginActivity::class.java.name, login.intent.component?.className)
        assertEquals(3, login.requestCode)
        assertFalse(ThinkLicenseController.getInstance(app).isProLicense)
    }

    @Test
    fun withoutAWeChatResponseTheScreenAsksTheServerWhichAnswersUnpaid() {
        inChina()
        // A pending id with no stored result makes the screen query the trade by that id; the
        // server answers unpaid, so the id is cleared and nothing is cached.
        weChat.setLastPayOrderId("order-left")
        openUpgrade()

        LocalServer.await { weChat.lastPayOrderId == null }
        assertEquals(1, requests("query_wechat_trade/order-left").size)
        assertFalse(purchases.hasCachedProPurchases())
    }

    @Test
    fun anInhouseOrderIsNotConfirmedByTheServer() {
        logIn()
        // an Alipay payment, made paid here
        purchases.cacheInhouseProSubsOrderInfo("order-ali", "alipay-trade-1", ThinkPurchaseApi.PaymentMethod.Alipay)
        // The confirm request is posted for the cached Alipay order. The server's refusal shows
        // its code in brackets after the failure message, and the cached order is dropped.
        openToConfirm()

        awaitToast(app.getString(R.string.confirm_payment_failed) + "[400506]")
        assertTrue(requests("confirm_order").single().startsWith("POST"))
        assertNull(purchases.cachedInhouseProSubsOrderInfo)
        assertFalse(ThinkLicenseController.getInstance(app).isProLicense)
    }

    @Test
    fun playPurchasesGetTheExpiredAndOtherAccountDialogsAndAConfirmedOneNoLicence() {
        logIn()
        // There is one token per cached purchase: the subscription's is expired, and the in-app
        // one belongs to another account.
        serverData("play_purchases", JSONObject().put("token-subs", "expired").put("token-inapp", "other_account"))
        purchases.cachePlayProSubsOrderInfo("GPA.1", "pro_1y", "token-subs")
        purchases.cacheProInAppIabPurchaseInfo(ThinkPurchaseApi.IabInAppPurchaseInfo().apply {
            thinkOrderId = "GPA.2"; iabProductItemId = "pro_lifetime"; paymentId = "token-inapp"
        })

        // The first opening confirms the subscription, gets the expired dialog with the server's
        // code, and drops the cached subscription.
        var screen = openToConfirm()
        LocalServer.await { screen.supportFragmentManager.findFragmentByTag("SubscriptionExpireDialogFragment") != null }
        assertTrue(screen.dialog("SubscriptionExpireDialogFragment").texts().any { "[400908]" in it })
        assertNull(purchases.cachedPlayProSubsOrderJson)

        // With the subscription gone, the second opening confirms the in-app purchase and shows
        // the other-account dialog.
        screen = openToConfirm()
        LocalServer.await { screen.supportFragmentManager.findFragmentByTag("AlreadyPurchasedPlayIabLicenseDialogFragment") != null }
        // a code that may change is tried four times
        assertEquals(4, requests("confirm_iab_inapp").size)

        // the in-app purchase made paid here: confirmed, then the licence server refuses
        serverData("play_purchases", JSONObject().put("token-inapp", "purchased"))
        // The data file now lists only token-inapp, as purchased. Confirmation passes and one
        // licence info request follows; its failure shows the network error toast, and no Pro
        // licence results.
        openToConfirm()
        awaitToast(app.getString(R.string.msg_network_error))
        assertEquals(1, server.requests.count { "/api/license/license_info" in it })
        assertFalse(ThinkLicenseController.getInstance(app).isProLicense)
    }

    @Test
    fun anUnpaidWeChatContractCanBeCancelledOnceItTimedOut() {
        inChina()
        // The contract is unpaid on the server and still pending in the client.
        serverData("wechat_contracts", JSONObject().put("order-c", "not_paid"))
        // the contract order that the app sent to WeChat
        weChat.setLastContractOrderId("order-c")
        var screen = openUpgrade()
        LocalServer.await { screen.supportFragmentManager.findFragmentByTag("dialog_tag_contract_not_pay") != null }
        // takeIf gives null while the negative button is hidden, so cancelling is not offered yet.
        assertNull(screen.dialog("dialog_tag_contract_not_pay").getButton(DialogInterface.BUTTON_NEGATIVE).takeIf { it.visibility == View.VISIBLE })

        // the contract pay timer runs out after a minute
        idle(Duration.ofSeconds(61))
        // The reopened screen shows the same dialog, now with the cancel button; clicking it posts
        // wechat_cancel once and shows the success toast.
        screen = openUpgrade()
        LocalServer.await { screen.supportFragmentManager.findFragmentByTag("dialog_tag_contract_not_pay") != null }
        screen.dialog("dialog_tag_contract_not_pay").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        awaitToast(app.getString(R.string.cancel_wechat_contract_pay_success))
        assertTrue(requests("wechat_cancel").single().startsWith("POST"))
    }
}
