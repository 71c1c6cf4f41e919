package com.melbenex.feature.purchase

import android.content.Context
import android.os.CountDownTimer
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.melbenex.R
import com.melbenex.base.viewmodel.BaseViewModel
import com.melbenex.constants.PaymentConstants
import com.melbenex.data.bean.ThinkSku
import com.melbenex.data.bean.ThinkSku.PriceInfo
import com.melbenex.data.bean.ThinkSku.SkuType
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.local.sp.UserConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.data.remote.sp.ThinkPurchaseRemoteConfigHelper
import com.melbenex.exception.ThinkAccountApiException
import com.melbenex.feature.account.ThinkAccountController
import com.melbenex.feature.account.bean.ThinkAccountInfo
import com.melbenex.feature.license.IabController
import com.melbenex.feature.license.IabController.BillingError
import com.melbenex.feature.license.IabController.IabPayCallback
import com.melbenex.feature.license.IabController.QueryPurchaseCallback
import com.melbenex.feature.license.ThinkPurchaseApi
import com.melbenex.feature.license.ThinkPurchaseApi.IabInAppPurchaseInfo
import com.melbenex.feature.license.ThinkPurchaseApi.InhouseProductInfo
import com.melbenex.feature.license.ThinkPurchaseApi.InhouseProductItemsResultInfo
import com.melbenex.feature.license.ThinkPurchaseApi.OrderInfo
import com.melbenex.feature.license.ThinkPurchaseApi.PaymentMethod
import com.melbenex.feature.license.ThinkPurchaseController
import com.melbenex.feature.license.TrialController
import com.melbenex.feature.license.asynctask.CancelWeChatContractPayAsyncTask
import com.melbenex.feature.license.asynctask.CancelWeChatContractPayAsyncTask.CancelWeChatContractPayListener
import com.melbenex.feature.license.asynctask.ConfirmIabProInAppAsyncTask
import com.melbenex.feature.license.asynctask.ConfirmOrderAsyncTask
import com.melbenex.feature.license.asynctask.ConfirmOrderAsyncTask.ConfirmOrderAsyncTaskListener
import com.melbenex.feature.license.asynctask.ConfirmProSubsOrderAsyncTask
import com.melbenex.feature.license.asynctask.CreateOrderAsyncTask
import com.melbenex.feature.license.asynctask.GetWeChatPreEnTrustInfoAsyncTask
import com.melbenex.feature.license.asynctask.GetWeChatPreEnTrustInfoAsyncTask.GetWeChatPreEnTrustInfoAsyncTaskListener
import com.melbenex.feature.license.asynctask.GetWeChatPrePayInfoAsyncTask
import com.melbenex.feature.license.asynctask.GetWeChatPrePayInfoAsyncTask.GetWeChatPrePayInfoAsyncTaskListener
import com.melbenex.feature.license.asynctask.QueryThinkLicenseAsyncTask
import com.melbenex.feature.license.asynctask.QueryThinkLicenseAsyncTask.QueryThinkLicenseAsyncTaskListener
import com.melbenex.feature.license.asynctask.QueryWeChatContractPayResultAsyncTask
import com.melbenex.feature.license.asynctask.QueryWeChatContractPayResultAsyncTask.QueryWeChatContractPayResultAsyncTaskListener
import com.melbenex.feature.license.asynctask.QueryWeChatPayResultAsyncTask
import com.melbenex.feature.license.asynctask.QueryWeChatPayResultAsyncTask.QueryWeChatPayResultAsyncTaskListener
import com.melbenex.feature.license.bean.ConfirmResult
import com.melbenex.feature.license.bean.IabProductItemsResultInfo
import com.melbenex.feature.license.bean.ThinkSkuData
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos
import com.melbenex.feature.license.licensemanager.bean.LicenseInfos.ThinkLicenseInfo
import com.melbenex.feature.license.licensemanager.bean.LicenseType
import com.melbenex.feature.purchase.ProUpgradePaymentAdapter.AdapterItem
import com.melbenex.feature.purchase.iabutil.IabInventory
import com.melbenex.feature.purchase.payment.ThinkLicenseController
import com.melbenex.feature.purchase.payment.ali.AlipayController
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController.WeChatContractPayCallback
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController.WeChatContractPayResult
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController.WeChatPayCallback
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController.WeChatPayResult
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController.WeChatPreEnTrustInfo
import com.melbenex.feature.purchase.payment.wechat.WeChatPayController.WeChatPrePayInfo
import com.melbenex.util.CommonUtils
import com.melbenex.util.IntroductoryHelper
import com.melbenex.util.WeChatContractPayTimer
import com.melbenex.util.AsyncTaskHighPriority
import com.welvelix.common.ThLog
import com.welvelix.common.track.EasyTracker
import com.welvelix.common.track.EasyTracker.EventParamBuilder
import com.welvelix.common.track.constants.ThTrackPaymentInfo
import com.welvelix.common.track.constants.ThTrackPaymentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Registers itself as a lifecycle observer of the activity it is built with, so onStateChanged can
 * re-check pending WeChat payments when that activity starts again.
 */
class ProUpgradeViewModel(activity: FragmentActivity) : BaseViewModel(), LifecycleEventObserver {
    companion object {
        @JvmField
        val gDebug = ThLog.fromClass(ProUpgradeViewModel::class.java)
        /**
         * Constant kept next to the logger; the one-day free-trial window in doesUserCanFreeTrail
         * and getCanBuyFreeTrailLeftTime_2 is written out in milliseconds instead.
         */
        const val CAN_BUY_FREE_TRAIL_DAY = 1
    }

    /**
     * The Play billing client is started on first access.
     */
    private val mIabController: IabController by lazy { IabController(context).apply { startIabClient() } }
    /**
     * These controllers are singletons fetched on first use; they hold the persistent purchase,
     * license and account state that the confirm flows below read and clear.
     */
    internal val mThinkPurchaseController: ThinkPurchaseController by lazy { ThinkPurchaseController.getInstance(context) }
    internal val mThinkLicenseController: ThinkLicenseController by lazy { ThinkLicenseController.getInstance(context) }
    internal val mThinkAccountController: ThinkAccountController by lazy { ThinkAccountController.getInstance(context) }
    /**
     * The contract pay client is set up on first access; release() disposes both the normal pay
     * client and the contract pay client of this same instance.
     */
    private val mWeChatPayController: WeChatPayController by lazy { WeChatPayController(context).apply { setupContractPayClient() } }
    private val mAliPayController: AlipayController by lazy{createAliPayController(activity)}
    internal val mIntroductoryHelper: IntroductoryHelper by lazy { IntroductoryHelper(context) }
    /**
     * Region code read once and reused for every product query and stored in each in-house SKU's
     * extra data, so order creation sends the same region the prices were fetched for.
     */
    private val mRegion: String by lazy { CommonUtils.getRegion(context) }
    /**
     * Play billing flows take the activity from this reference when they launch; get() returns
     * null once the activity has been collected.
     */
    private val mActivityRef: WeakReference<FragmentActivity> = WeakReference(activity)

    /**
     * Trial UI state: ShowGetTrialSubTitle carries whether the subtitle is visible,
     * ShowGetTrialLicenseUi switches to the trial-license screen.
     */
    private val _trialLicenseUiStatus = MutableLiveData<TrialLicenseUiStatus>()
    val showGetTrialSubTitle: LiveData<TrialLicenseUiStatus> = _trialLicenseUiStatus
    private val _show3rdPartyPayMethods = MutableLiveData<Boolean>()
    val show3rdPartyPayMethods: LiveData<Boolean> = _show3rdPartyPayMethods
    /**
     * Remaining milliseconds of the free-trial purchase window, set once per second by the timer
     * from startCountDown and finally set to 0.
     */
    private val _canBuyFreeTrailLeftTime: MutableLiveData<Long> by lazy { MutableLiveData<Long>() }
    val canBuyFreeTrailLeftTime: LiveData<Long>
        get() = _canBuyFreeTrailLeftTime

    /**
     * Chosen by the UI before a purchase; its skuType picks the payment route and its extraData
     * must be an InhouseExtraInfo for in-house SKUs or a Play product id String for Play SKUs,
     * because the purchase methods cast it.
     */
    var selectedProductSku: ThinkSku? = null
    internal val _productSkuData = MutableLiveData<ThinkSkuData>()
    val productSkuData: LiveData<ThinkSkuData> = _productSkuData
    internal val _purchaseStatus = MutableLiveData<PurchaseStatus>()
    val purchaseStatus: LiveData<PurchaseStatus> = _purchaseStatus
    private val _licenseType = MutableLiveData<LicenseType>()
    val licenseType: LiveData<LicenseType> = _licenseType
    private val _confirmOrderStatus = MutableLiveData<ConfirmOrderStatus>()
    val confirmOrderStatus: LiveData<ConfirmOrderStatus> = _confirmOrderStatus
    private val _queryThinkLicenseStatus = MutableLiveData<QueryThinkLicenseStatus>()
    val queryThinkLicenseStatus: LiveData<QueryThinkLicenseStatus> = _queryThinkLicenseStatus
    internal val _queryPayResultStatus = MutableLiveData<QueryPayResultStatus>()
    val queryPayResultStatus: LiveData<QueryPayResultStatus> = _queryPayResultStatus
    private val _createOrderStatus = MutableLiveData<CreateOrderStatus>()
    val createOrderStatus: LiveData<CreateOrderStatus> = _createOrderStatus
    internal val _paymentStatus = MutableLiveData<PaymentStatus>()
    val paymentStatus: LiveData<PaymentStatus> = _paymentStatus
    private val _loadingWeChatPayStatus = MutableLiveData<LoadingWeChatPayStatus>()
    val loadingWeChatPayStatus: LiveData<LoadingWeChatPayStatus> = _loadingWeChatPayStatus
    private val _cancelWeChatContractPayStatus = MutableLiveData<CancelWeChatContractPayStatus>()
    val cancelWeChatContractPayStatus: LiveData<CancelWeChatContractPayStatus> = _cancelWeChatContractPayStatus

    /**
     * Picks the SKU set the UI should show: only when WeChat is selected and contract pay is
     * enabled remotely does it return the contract SKUs, e.g. WeChat selected with the flag off
     * still gives mCommonSkuData.
     */
    val currentSkuData: ThinkSkuData?
        get() = if (isWeChatPaySelected && RemoteConfigController.isEnableWechatContractPay()) {
            mWeChatContractSkuData
        } else {
            mCommonSkuData
        }

    /**
     * Each running task is kept in a field so release() can clear its listener and cancel it;
     * starting a new task of the same kind replaces the reference without cancelling the older
     * one.
     */
    private var mQueryThinkLicenseAsyncTask: QueryThinkLicenseAsyncTask? = null
    private var mCreateProSubsOrderAsyncTask: CreateInhouseProSubsOrderAsyncTask? = null
    internal var mConfirmInhouseProPayOrderAsyncTask: ConfirmInhouseProPayOrderAsyncTask? = null
    private var mConfirmProSubsOrderAsyncTask: ConfirmProSubsOrderAsyncTask? = null
    private var mConfirmIabProInAppAsyncTask: ConfirmIabProInAppAsyncTask? = null
    private var mGetWeChatPrePayInfoAsyncTask: GetWeChatPrePayInfoAsyncTask? = null
    private var mQueryWeChatPayResultAsyncTask: QueryWeChatPayResultAsyncTask? = null
    private var mQueryWeChatContractPayResultAsyncTask: QueryWeChatContractPayResultAsyncTask? = null
    /**
     * Only one countdown runs at a time; startCountDown cancels the previous timer before
     * replacing it.
     */
    private var mCountDownTimer: CountDownTimer? = null

    /**
     * Contract pay params
     */
    var isWeChatPaySelected = false
    /**
     * Two separate product sets are held: the common one and the one for WeChat contract pay;
     * currentSkuData chooses between them.
     */
    internal var mCommonSkuData: ThinkSkuData? = null
    internal var mWeChatContractSkuData: ThinkSkuData? = null
    /**
     * Set when a WeChat payment is handed to the WeChat client and cleared in its callbacks; while
     * true, the next ON_START runs checkUnconfirmedPurchase to recover the result.
     */
    private var mWeChatPayRequested = false
    private var mWeChatContractRequested = false

    internal var mIsWeChatContractSkuLoaded = false
    internal var mIsSkuLoaded = false

    /**
     * Defaults to Alipay; it decides the order's payment method in createInhouseProOrderAndPay,
     * the route taken after the order is created, and selectedPaymentId.
     */
    var inhouseProPayMethod = InhouseProPayMethod.AliPay

    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * Each task's listener is set to null before cancel, so a result that is already being
     * delivered cannot update LiveData after release; the Play client is disposed inside a try
     * because a failure there must not stop the remaining cleanup.
     */
    override fun release() {
        gDebug.i("release enter")
        if (mQueryThinkLicenseAsyncTask != null) {
            mQueryThinkLicenseAsyncTask!!.setQueryThinkLicenseAsyncTaskListener(null)
            mQueryThinkLicenseAsyncTask!!.cancel(true)
            mQueryThinkLicenseAsyncTask = null
        }
        try {
            mIabController.disposeIabClient()
        } catch (e: Exception) {
            gDebug.e(e)
        }
        if (mCreateProSubsOrderAsyncTask != null) {
            mCreateProSubsOrderAsyncTask!!.setCreateOrderAsyncTaskListener(null)
            mCreateProSubsOrderAsyncTask!!.cancel(true)
            mCreateProSubsOrderAsyncTask = null
        }
        if (mConfirmInhouseProPayOrderAsyncTask != null) {
            mConfirmInhouseProPayOrderAsyncTask!!.setConfirmOrderAsyncTaskListener(null)
            mConfirmInhouseProPayOrderAsyncTask!!.cancel(true)
            mConfirmInhouseProPayOrderAsyncTask = null
        }
        if (mConfirmProSubsOrderAsyncTask != null) {
            mConfirmProSubsOrderAsyncTask!!.setConfirmOrderAsyncTaskListener(null)
            mConfirmProSubsOrderAsyncTask!!.cancel(true)
            mConfirmProSubsOrderAsyncTask = null
        }
        if (mConfirmIabProInAppAsyncTask != null) {
            mConfirmIabProInAppAsyncTask!!.setConfirmOrderAsyncTaskListener(null)
            mConfirmIabProInAppAsyncTask!!.cancel(true)
            mConfirmIabProInAppAsyncTask = null
        }
        if (mGetWeChatPrePayInfoAsyncTask != null) {
            mGetWeChatPrePayInfoAsyncTask!!.setGetWeChatPrePayInfoAsyncTaskListener(null)
            mGetWeChatPrePayInfoAsyncTask!!.cancel(true)
            mGetWeChatPrePayInfoAsyncTask = null
        }
        if (mQueryWeChatPayResultAsyncTask != null) {
            mQueryWeChatPayResultAsyncTask!!.setQueryWeChatPayResultAsyncTaskListener(null)
            mQueryWeChatPayResultAsyncTask!!.cancel(true)
            mQueryWeChatPayResultAsyncTask = null
        }
        if (mQueryWeChatContractPayResultAsyncTask != null) {
            mQueryWeChatContractPayResultAsyncTask!!.setQueryWeChatContractPayResultAsyncTaskListener(null)
            mQueryWeChatContractPayResultAsyncTask!!.cancel(true)
            mQueryWeChatContractPayResultAsyncTask = null
        }
        mWeChatPayController.disposePayClient()
        mWeChatPayController.disposeContractPayClient()
    }

    /**
     * Only ON_START is handled. Each flag is checked on its own, so if both a normal and a
     * contract WeChat payment are pending, checkUnconfirmedPurchase runs twice; the flags are
     * reset here so the check happens once per pending payment.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START) {
            gDebug.i("Start Event enter")
            if (mWeChatPayRequested) {
                checkUnconfirmedPurchase()
                mWeChatPayRequested = false
            }
            if (mWeChatContractRequested) {
                checkUnconfirmedPurchase()
                mWeChatContractRequested = false
            }
        }
    }


    /**
     * return the payment list of inhouse pro subscription
     * @see .getSelectedPaymentId
     */
    fun initPaymentList(): MutableList<AdapterItem> {
        // Builds a new list on each call holding a single Alipay entry with its icon and label;
        // the last constructor argument is passed as false.
        val paymentData: MutableList<AdapterItem> = ArrayList()
        paymentData.add(
            AdapterItem(
                "ALI_PAY",
                R.drawable.ic_vector_ali_pay,
                R.string.payment_ali,
                false
            )
        )
        return paymentData
    }

    /**
     * Maps the in-house pay method to the payment id string: AliPay gives "ALI_PAY", every other
     * value gives "WE_CHAT_PAY".
     */
    @get:PaymentConstants.PaymentIdDef
    val selectedPaymentId: String
        get() = if (inhouseProPayMethod == InhouseProPayMethod.AliPay)
            "ALI_PAY"
        else
            "WE_CHAT_PAY"

    /**
     * Free trial is judged on the recommended SKU of the loaded products, so before products load
     * this returns false; downgraded installs never qualify.
     */
    fun doesUserCanFreeTrail(): Boolean {
        val productSku = productSkuData.value ?: return false
        val thinkSku = productSku.skuList[productSku.recommendSkuIndex]
        if (!thinkSku.isSupportFreeTrial) return false
        if (GlobalConfigController.isDowngrade) return false
        // A negative start time means no first-use time is recorded, and the user is treated as
        // inside the window.
        if (GlobalConfigController.startUseTime < 0) {
            return true
        }
        // The window is the first 24 hours (86,400,000 ms) after first use: starting at 10:00 and
        // checking at 09:59 the next day gives 86,340,000 ms, so true; a clock earlier than the
        // start time gives a negative value and false.
        val usedMills = System.currentTimeMillis() - GlobalConfigController.startUseTime
        return usedMills >= 0 && usedMills <= 86400000L
    }

    /**
     * Throws when doesUserCanFreeTrail is false, so callers check that first; the result is the
     * time left until the end of the 24-hour window.
     */
    fun getCanBuyFreeTrailLeftTime_2(): Long {
        if (!doesUserCanFreeTrail()) throw IllegalStateException(
            "Users can not buy free trail now!, call doesUserCanFreeTrail() to check whether users can buy"
        )
        // Example: first use at T and now T + 3,600,000 gives T + 86,400,000 − (T + 3,600,000) =
        // 82,800,000 ms, i.e. 23 hours left.
        val endTime = GlobalConfigController.startUseTime + 24 * 3600000L
        return endTime - System.currentTimeMillis()
    }

    /**
     * Any running timer is cancelled first, so only one timer writes to _canBuyFreeTrailLeftTime;
     * the new one starts at once.
     */
    fun startCountDown(leftTime: Long) {
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
        }
        mCountDownTimer = getCountDownTimer(leftTime)
        mCountDownTimer!!.start()
    }

    /**
     * Ticks every 1000 ms. CountDownTimer delivers its callbacks on the looper of the thread that
     * built it, and setValue must run on the main thread, so startCountDown has to be called on
     * the main thread.
     */
    private fun getCountDownTimer(millsLeft: Long): CountDownTimer {
        return object : CountDownTimer(millsLeft, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                _canBuyFreeTrailLeftTime.setValue(millisUntilFinished)
            }

            override fun onFinish() {
                _canBuyFreeTrailLeftTime.setValue(0L)
            }
        }
    }

    /**
     * Cached license info is used only when an account is saved; with no saved account the user is
     * handled as not Pro.
     */
    fun loadInfoOfUpgradeToPro() {
        val thinkLicenseInfo =
            if (mThinkAccountController.savedAccountInfo != null) mThinkLicenseController.cachedLicenseInfo else null
        if (thinkLicenseInfo != null) {
            _licenseType.setValue(thinkLicenseInfo.licenseType)
        }
        // Already-Pro users get only the license type posted; the trial subtitle, payment method
        // flags and product loading run only for users without a Pro license.
        if (thinkLicenseInfo == null || !thinkLicenseInfo.isProLicense) {
            _trialLicenseUiStatus.setValue(
                TrialLicenseUiStatus.ShowGetTrialSubTitle(
                    TrialController.isFreeTrialAllowed(context) && !RemoteConfigController.isPlayIabFreeTrialEnabled()
                )
            )
            // Inside this branch the license check is always true, so the third-party methods
            // (Alipay, WeChat) are shown exactly when Play purchases are not supported in the
            // current region.
            _show3rdPartyPayMethods.setValue(
                (thinkLicenseInfo == null || !thinkLicenseInfo.isProLicense) && mThinkPurchaseController.isPlayPurchaseNotSupportedRegion(
                    mRegion
                )
            )
            // Product loading runs in the background; results arrive through the query callbacks,
            // not through this method.
            requestProducts()
        }
    }

    /**
     * Recovers WeChat payments whose result was not delivered, then confirms whatever unconfirmed
     * order is cached. For each of the normal and contract order ids it first uses a locally
     * recorded result and falls back to a server query only when none is recorded.
     */
    fun checkUnconfirmedPurchase() {
        gDebug.d("checkUnconfirmedPurchase")
        // The server query is asynchronous; its listener caches a successful order and confirms
        // it, while here the order id is cleared only when a local result already exists.
        if (mWeChatPayController.lastPayOrderId != null) {
            val wechatPayOrderId = mWeChatPayController.lastPayOrderId
            val weChatPayResult: WeChatPayResult? =
                mWeChatPayController.getPayResult(mWeChatPayController.lastPayOrderId)
            if (weChatPayResult == null) {
                mQueryWeChatPayResultAsyncTask = QueryWeChatPayResultAsyncTask(
                    context,
                    wechatPayOrderId
                )
                mQueryWeChatPayResultAsyncTask!!.setQueryWeChatPayResultAsyncTaskListener(
                    mQueryWeChatPayResultAsyncTaskListener
                )
                AsyncTaskHighPriority.executeParallel(mQueryWeChatPayResultAsyncTask)
            } else {
                // For WeChat orders the order id also serves as the payment id, so the same value
                // is passed twice.
                if (weChatPayResult === WeChatPayResult.SUCCESS) {
                    cacheWeChatPayProOrderInfo(wechatPayOrderId!!, wechatPayOrderId)
                }
                mWeChatPayController.clearLastPayOrderId()
            }
        }
        // The contract result is read as a WeChatPayResult and only SUCCESS leads to caching; any
        // other local result just clears the stored contract order id.
        if (mWeChatPayController.lastContractPayOrderId != null) {
            val weChatContractPayOrderId = mWeChatPayController.lastContractPayOrderId
            val weChatContractPayResult: WeChatPayResult? =
                mWeChatPayController.getContractPayResult(
                    mWeChatPayController.lastContractPayOrderId
                )
            if (weChatContractPayResult == null) {
                mQueryWeChatContractPayResultAsyncTask = QueryWeChatContractPayResultAsyncTask(
                    context,
                    weChatContractPayOrderId
                )
                mQueryWeChatContractPayResultAsyncTask!!.setQueryWeChatContractPayResultAsyncTaskListener(
                    mQueryWeChatContractPayResultAsyncTaskListener
                )
                AsyncTaskHighPriority.executeParallel(mQueryWeChatContractPayResultAsyncTask)
            } else {
                if (weChatContractPayResult === WeChatPayResult.SUCCESS) {
                    cacheWeChatPayProOrderInfo(weChatContractPayOrderId!!, weChatContractPayOrderId)
                }
                mWeChatPayController.clearLastContractPayOrderId()
            }
        }
        // Runs even while the queries above are still pending, so orders cached by an earlier
        // session are confirmed now; orders found by the queries are confirmed again from their
        // listeners.
        handleUnconfirmedPurchaseIfNeeded()
    }

    /**
     * Only switches the UI to the trial-license state; no license data is loaded here.
     */
    fun loadInfoOfGetTrialLicense() {
        _trialLicenseUiStatus.setValue(TrialLicenseUiStatus.ShowGetTrialLicenseUi)
    }

    /**
     * Starts an async cancel of the contract for the given order; outcome is reported through
     * cancelWeChatContractPayStatus.
     */
    fun cancelWeChatContractPay(orderNumber: String?) {
        val task = CancelWeChatContractPayAsyncTask(context, orderNumber)
        task.setCancelWeChatContractPayListener(mCancelWeChatContractPayListener)
        AsyncTaskHighPriority.executeParallel(task)
    }

    /**
     * Checks run in a fixed order: a SKU that needs login while no account is logged in posts
     * VERIFY_EMAIL, an already-Pro cached license just refreshes the license type, and only then
     * is the payment started according to the SKU type.
     */
    fun purchaseLicense() {
        val productSku = selectedProductSku ?: return
        val skuType = productSku.skuType
        val payMethod = if (skuType == null) "null" else skuType.name
        // A null skuType is only reported as "null" in the tracking event;
        // isPurchaseRequiredLoginSku decides from the type whether login comes first.
        if (isPurchaseRequiredLoginSku(skuType) && !mThinkAccountController.isAccountLoggedIn) {
            EasyTracker.getInstance().sendEvent(
                "upgrade_pro_pay_click",
                EasyTracker.EventParamBuilder().add("value1", "verify_first")
                    .add("pay_method", payMethod).build()
            )
            _purchaseStatus.setValue(PurchaseStatus.VERIFY_EMAIL)
            return
        }
        // Guards against buying twice: a Pro license cached locally stops the purchase and
        // refreshes the UI instead.
        val thinkLicenseInfo = mThinkLicenseController.cachedLicenseInfo
        if (thinkLicenseInfo != null && LicenseType.isProLicenseType(thinkLicenseInfo.licenseType)) {
            gDebug.d("License has already been Pro, skip the purchase action and refresh ui")
            _licenseType.setValue(thinkLicenseInfo.licenseType)
            return
        }
        EasyTracker.getInstance().sendEvent(
            "upgrade_pro_pay_click",
            EasyTracker.EventParamBuilder().add("value1", "start_pay")
                .add("pay_method", payMethod).build()
        )
        // In-house SKUs pay through Alipay or WeChat; Play SKUs use Play billing; PlayProKey only
        // tells the UI to show the key purchase; any other type throws.
        if (skuType == SkuType.InhouseProSubs || skuType == SkuType.InhouseProInApp) {
            if (inhouseProPayMethod == InhouseProPayMethod.AliPay) {
                createInhouseProOrderAndPay()
            } else {
                // When an earlier WeChat order id is still stored, its result is queried first;
                // the listener confirms it if it was paid and creates a new order only if it was
                // not, so a paid order is not paid again.
                if (TextUtils.isEmpty(mWeChatPayController.lastPayOrderId)) {
                    createInhouseProOrderAndPay()
                } else {
                    mQueryWeChatPayResultAsyncTask = QueryWeChatPayResultAsyncTask(
                        context, mWeChatPayController.lastPayOrderId
                    )
                    mQueryWeChatPayResultAsyncTask!!.setQueryWeChatPayResultAsyncTaskListener(
                        mQueryWeChatPayResultOrPayAsyncTaskListener
                    )
                    AsyncTaskHighPriority.executeParallel(mQueryWeChatPayResultAsyncTask)
                }
            }
        } else if (skuType == SkuType.PlayProSubs) {
            purchaseWithGPIabSubs()
        } else if (skuType == SkuType.PlayProInApp) {
            purchaseWithGPIabPro()
        } else if (skuType == SkuType.PlayProKey) {
            _purchaseStatus.setValue(PurchaseStatus.PURCHASE_PRO_KEY)
        } else {
            throw IllegalStateException("Unexpected skuType: ${skuType.name}")
        }
    }

    /**
     * Run after the user logs in following LOGIN_REQUIREMENT; it confirms whichever cached order
     * doSaveLastPurchaseOrder's priority picks.
     */
    fun confirmOrderAfterLogin() {
        doConfirmLastPurchaseOrder()
    }

    /**
     * Same confirmation path as after login, used when the user asks to retry a failed
     * confirmation.
     */
    fun retryConfirmOrder() {
        doConfirmLastPurchaseOrder()
    }

    /**
     * Same checks as purchaseLicense, except a missing SKU is logged and there is no dispatch by
     * SKU type: it always goes through in-house order creation, which takes the contract route
     * only for WeChat, non-lifetime SKUs with contract pay enabled.
     */
    fun purchaseWechatContract() {
        val productSku = selectedProductSku
        if (productSku == null) {
            gDebug.e("Price is not loaded, load price before create order!")
            return
        }
        val skuType = productSku.skuType
        val payMethod = if (skuType == null) "null" else skuType.name
        if (isPurchaseRequiredLoginSku(skuType) && !mThinkAccountController.isAccountLoggedIn) {
            EasyTracker.getInstance().sendEvent(
                "upgrade_pro_pay_click",
                EventParamBuilder()
                    .add("value1", "verify_first")
                    .add("pay_method", payMethod).build()
            )
            _purchaseStatus.setValue(PurchaseStatus.VERIFY_EMAIL)
            return
        }
        val thinkLicenseInfo = mThinkLicenseController.cachedLicenseInfo
        if (thinkLicenseInfo != null && LicenseType.isProLicenseType(thinkLicenseInfo.licenseType)) {
            gDebug.d("License has already been Pro, skip the purchase action and refresh ui")
            _licenseType.setValue(thinkLicenseInfo.licenseType)
            return
        }
        EasyTracker.getInstance().sendEvent(
            "upgrade_pro_pay_click",
            EventParamBuilder().add("value1", "start_pay")
                .add("pay_method", payMethod).build()
        )
        // A stored contract order id is checked with the pay-result query and the "or pay"
        // listener, which either confirms the paid order or creates a new one.
        if (TextUtils.isEmpty(mWeChatPayController.lastContractPayOrderId)) {
            createInhouseProOrderAndPay()
        } else {
            mQueryWeChatPayResultAsyncTask = QueryWeChatPayResultAsyncTask(
                context, mWeChatPayController.lastContractPayOrderId
            )
            mQueryWeChatPayResultAsyncTask!!.setQueryWeChatPayResultAsyncTaskListener(
                mQueryWeChatPayResultOrPayAsyncTaskListener
            )
            AsyncTaskHighPriority.executeParallel(mQueryWeChatPayResultAsyncTask)
        }
    }

    /**
     * The two product queries run in parallel on the IO dispatcher, and the contract query only
     * when contract pay is enabled remotely; in the in-house paths the callbacks are invoked on
     * that IO thread.
     */
    private fun requestProducts() {
        if (RemoteConfigController.isEnableWechatContractPay()) {
            viewModelScope.launch(Dispatchers.IO) { queryWeChatContractPaySku(createQueryWeChatContractPaySkuCallback()) }
        }
        viewModelScope.launch(Dispatchers.IO) { querySku(createQuerySkuCallback()) }
    }

    /**
     * Contract SKUs are fetched only in regions where Play purchases are not supported, and the
     * remote flag is checked again because it is read at call time.
     */
    private fun queryWeChatContractPaySku(callback: QueryWeChatContractPaySkuCallback) {
        if (mThinkPurchaseController.isPlayPurchaseNotSupportedRegion(mRegion)) {
            try {
                if (RemoteConfigController.isEnableWechatContractPay()) {
                    val weChatContractPayProductItemsResultInfo: InhouseProductItemsResultInfo? =
                        mThinkPurchaseController.getWeChatContractPayProductItemsResultInfo(
                            mRegion
                        )
                    // An empty or missing result is only logged and the callback gets nothing;
                    // only IOException or ThinkAccountApiException reach onQuerySkuFailed.
                    if (weChatContractPayProductItemsResultInfo != null && !CommonUtils.isCollectionEmpty(
                            weChatContractPayProductItemsResultInfo.inhouseProductInfos
                        )
                    ) {
                        callback.onQuerySkuFinished(
                            parseProductItemsResultInfo(weChatContractPayProductItemsResultInfo)
                        )
                    } else {
                        gDebug.e("Query WeChat product items info error.")
                    }
                }
            } catch (e: IOException) {
                callback.onQuerySkuFailed()
                gDebug.e(e)
            } catch (e: ThinkAccountApiException) {
                callback.onQuerySkuFailed()
                gDebug.e(e)
            }
        } else {
            gDebug.e("Current region not support WeChat contract pay")
        }
    }

    /**
     * convert ThinkPurchaseApi.InhouseProductItemsResultInfo to ThinkSkuData, so you can use this model in UI
     * @param inhouseProductItemsResultInfo inhouseProductItemsResultInfo
     * @return ThinkSkuData
     */
    private fun parseProductItemsResultInfo(inhouseProductItemsResultInfo: InhouseProductItemsResultInfo): ThinkSkuData {
        // Each in-house product becomes a ThinkSku whose price and currency come from the server
        // and whose extra data is an InhouseExtraInfo; createInhouseProOrderAndPay later casts
        // that extra data back to read product id and region.
        val inhouseProductInfos: List<InhouseProductInfo> =
            inhouseProductItemsResultInfo.inhouseProductInfos
        val skuList = ArrayList<ThinkSku>()
        for (inhouseProductInfo in inhouseProductInfos) {
            val priceInfo = PriceInfo()
            priceInfo.priceValue = inhouseProductInfo.price
            priceInfo.currencyCode = inhouseProductInfo.currencyCode
            val skuType = inhouseProductInfo.skuType
            // The region stored here is the one the prices were requested for, so the order
            // created later sends the same region.
            val extraData = InhouseExtraInfo(inhouseProductInfo.productItemId, mRegion)
            val thinkSku = ThinkSku(skuType, priceInfo, extraData)
            thinkSku.setBillingPeriod(inhouseProductInfo.billingPeriod)
            // Discounts of 0.001 or less are left unset, so 0 or 0.0005 gives no discount while
            // 0.2 is stored.
            if (inhouseProductInfo.discountPercent > 0.001) {
                thinkSku.setDiscountPercent(inhouseProductInfo.discountPercent)
            }
            skuList.add(thinkSku)
        }
        val skuData = ThinkSkuData()
        skuData.skuList = skuList
        // The recommended index is copied as given by the server; unlike the Play path in querySku
        // it is not range-checked here.
        skuData.recommendSkuIndex = inhouseProductItemsResultInfo.recommendedItemIndex
        skuData.promotionText = inhouseProductItemsResultInfo.promotionText
        return skuData
    }

    /**
     * query the products info for UI, the callback will be called when the query has finished.
     *
     * @param callback QuerySkuCallback
     */
    private fun querySku(callback: QuerySkuCallback) {
        // Chooses the product source by region: the in-house API where Play purchases are not
        // supported, otherwise Play prices for the products listed by the server.
        if (mThinkPurchaseController.isPlayPurchaseNotSupportedRegion(mRegion)) {
            //the sku info is from the ThinkPurchaseApi, not from the IabController
            try {
                val inhouseProductItemsResultInfo =
                    mThinkPurchaseController.getInhouseProductItemsResultInfo(mRegion)
                // A null result, an empty product list and a failed request all end the same way,
                // with onQuerySkuFinished(null), so the UI sees one no-products case.
                if (inhouseProductItemsResultInfo == null) {
                    callback.onQuerySkuFinished(null)
                    return
                }
                if (CommonUtils.isCollectionEmpty(inhouseProductItemsResultInfo.inhouseProductInfos)) {
                    callback.onQuerySkuFinished(null)
                    return
                }
                callback.onQuerySkuFinished(
                    parseProductItemsResultInfo(
                        inhouseProductItemsResultInfo
                    )
                )
            } catch (e: IOException) {
                callback.onQuerySkuFinished(null)
                gDebug.e(e)
            } catch (e: ThinkAccountApiException) {
                callback.onQuerySkuFinished(null)
                gDebug.e(e)
            }
        } else {
            // query iab price info
            var iabProductInfos: IabProductItemsResultInfo? = null
            // Request errors are only logged here; iabProductInfos then stays null and the next
            // check reports null to the callback.
            try {
                iabProductInfos = mThinkPurchaseController.iabProductItemsInfo
                if (iabProductInfos == null) {
                    gDebug.e("Unable to get IabProductItemsResultInfo")
                    callback.onQuerySkuFinished(null)
                    return
                }
            } catch (e: IOException) {
                gDebug.e(e)
            } catch (e: ThinkAccountApiException) {
                gDebug.e(e)
            }
            // Needs at least one Play product item; a missing or empty list reports null instead
            // of querying Play.
            if (iabProductInfos == null || iabProductInfos.iabProductItemInfos == null || iabProductInfos.iabProductItemInfos.size == 0) {
                callback.onQuerySkuFinished(null)
                return
            }
            gDebug.d("query sku price info of the iabProductInfos, iab products count :" + iabProductInfos.iabProductItemInfos.size)
            val iabProductItemInfoList = iabProductInfos.iabProductItemInfos
            val promotionText = iabProductInfos.promotionData?.content?.text
            val promotionTitle = iabProductInfos.promotionData?.content?.title
            val promotionImgUrl = iabProductInfos.promotionData?.content?.imgUrl
            val countDownLeftTime = ThinkPurchaseRemoteConfigHelper.getCountDownLeftTime(context)
            // Example: with 3 products an index of 5 or −1 becomes 0, while 2 stays 2.
            var recommendSkuIndex: Int
            if (iabProductInfos.recommendedItemIndex < 0 ||  // 数据越界检查，判断是否在 0 和长度可索引范围之间
                iabProductInfos.recommendedItemIndex > iabProductItemInfoList.size - 1
            ) {
                recommendSkuIndex = 0 // 默认值
            } else {
                recommendSkuIndex = iabProductInfos.recommendedItemIndex
            }
            // Play is asked for the details of all listed products at once; the callback built
            // here receives the promotion fields, countdown time, original item list and
            // recommended index to assemble ThinkSkuData.
            mIabController.queryMultipleIabSkuDetails(iabProductInfos.iabProductItemInfos,
                createQueryMultipleIabProductsPriceCallback(
                    callback, promotionText, promotionTitle,
                    countDownLeftTime, promotionImgUrl, iabProductItemInfoList, this, recommendSkuIndex
                )
            )
        }
    }

    /**
     * Looks for Play purchases already owned by the user so that a purchase completed outside this
     * screen is cached and confirmed; a failed query or a null inventory is only logged.
     */
    internal fun queryIabPurchases() {
                mIabController.queryUserInventory(object : QueryPurchaseCallback {
                    override fun onQueryInventoryFinished(inventory: IabInventory?) {
                        if (inventory == null) {
                            gDebug.d("failed to get user inventory")
                            return
                        }
                        val inAppPurchases: List<Purchase>? = inventory.inappPurchases
                        val subsPurchases: List<Purchase>? = inventory.subsPurchases
                        if (inAppPurchases != null && inAppPurchases.size > 0 || subsPurchases != null && subsPurchases.size > 0) {
                            gDebug.d("found purchases in user inventory and handle iab upgrade")
                            handleIabInAppAndSubsPurchases(inAppPurchases, subsPurchases)
                        } else {
                            gDebug.d("found no purchases in user inventory")
                        }
                    }

                    override fun onQueryError(billingError: BillingError?) {
                        gDebug.d("failed to get user inventory")
                    }
                })
    }

    /**
     * Only the first purchase of each list is used, and the in-app purchase takes precedence: the
     * subscription is checked only when the in-app condition fails.
     */
    private fun handleIabInAppAndSubsPurchases(inAppPurchases: List<Purchase>?, subsPurchases: List<Purchase>?) {
        // Empty and null lists are both treated as no purchase.
        val inAppPurchase = if (inAppPurchases == null || inAppPurchases.isEmpty()) null else inAppPurchases[0]
        val subsPurchase = if (subsPurchases == null || subsPurchases.isEmpty()) null else subsPurchases[0]
        val thinkLicenseInfo = mThinkLicenseController.cachedLicenseInfo
        val licenseType = thinkLicenseInfo?.licenseType
        // An in-app purchase is taken only when no in-app info is cached yet and its token
        // differs, ignoring case, from the payment id waiting for consumption, so an order already
        // confirmed and awaiting consumption is not handled again.
        if (inAppPurchase != null && inAppPurchase.purchaseToken != null &&
            mThinkPurchaseController.cachedProInAppIabPurchaseInfo == null &&
            !inAppPurchase.purchaseToken
                .equals(mThinkPurchaseController.toConsumeProInAppPaymentId, ignoreCase = true)
        ) {
            // When the in-app condition matches but the license is already ProLifetime, nothing is
            // done, and the subscription branch is not tried either.
            if (licenseType != LicenseType.ProLifetime) {
                handleIabProInAppPurchaseInfo(inAppPurchase)
            }
        } else if (subsPurchase != null && subsPurchase.purchaseToken != null &&
            mThinkPurchaseController.cachedPlayProSubsOrderJson == null &&
            licenseType != LicenseType.ProLifetime && licenseType != LicenseType.ProSubs
            ) {
            // Subscriptions are handled only when no subscription order is cached and the license
            // is neither ProLifetime nor ProSubs.
            handleIabSubsPurchaseInfo(subsPurchase)
        }
    }


    /**
     * Caches the in-app purchase before confirming it, so it can be confirmed later after login or
     * on a retry; a purchase missing order id, product id or token is ignored without any status.
     */
    private fun handleIabProInAppPurchaseInfo(proInAppPurchase: Purchase) {
        val orderId = proInAppPurchase.orderId
        val iabProductItemId = proInAppPurchase.skus[0]
        val paymentId = proInAppPurchase.purchaseToken
        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(iabProductItemId) && !TextUtils.isEmpty(
                paymentId
            )
        ) {
            // The backup is stored as "productId|purchaseToken", e.g. "item|token".
            mThinkPurchaseController.setBackupProInAppOrderInfo(
                String.format(
                    "%s|%s",
                    iabProductItemId,
                    paymentId
                )
            )

            // The Play order id is stored as thinkOrderId; confirmProInAppOrderInfo and
            // trackUserPurchaseIfNeeded read it back from this cached record.
            val backupIabPurchaseInfo = IabInAppPurchaseInfo()
            backupIabPurchaseInfo.thinkOrderId = orderId
            backupIabPurchaseInfo.iabProductItemId = iabProductItemId
            backupIabPurchaseInfo.paymentId = paymentId
            mThinkPurchaseController.cacheProInAppIabPurchaseInfo(backupIabPurchaseInfo)
            // Resetting the tracked flag before tracking lets trackUserPurchaseIfNeeded report the
            // purchase again later if needed.
            mThinkPurchaseController.setIsUserPurchaseTracked(false)
            mThinkPurchaseController.trackUserPurchaseAsync(
                ThinkPurchaseApi.PaymentMethod.PlayInapp, orderId, paymentId
            )
            // Without a logged-in account the UI is asked to log in; confirmOrderAfterLogin then
            // confirms from the cache written above.
            if (!mThinkAccountController.isAccountLoggedIn) {
                _purchaseStatus.setValue(PurchaseStatus.LOGIN_REQUIREMENT)
            } else {
                mConfirmIabProInAppAsyncTask = ConfirmIabProInAppAsyncTask(
                    context, orderId, iabProductItemId, paymentId
                )
                mConfirmIabProInAppAsyncTask!!.setConfirmOrderAsyncTaskListener(
                    mConfirmIabProOrderAsyncTaskListener
                )
                AsyncTaskHighPriority.executeParallel(mConfirmIabProInAppAsyncTask)
            }
        }
    }


    /**
     * Same steps as the in-app case, but for a subscription: backup "productId|purchaseToken",
     * cached order, tracking, then confirmation or a login request.
     */
    private fun handleIabSubsPurchaseInfo(subsPurchase: Purchase) {
        val orderId = subsPurchase.orderId
        val iabProductItemId = subsPurchase.skus[0]
        val paymentId = subsPurchase.purchaseToken
        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(iabProductItemId) && !TextUtils.isEmpty(
                paymentId
            )
        ) {
            mThinkPurchaseController.setBackupPlayProSubsOrderInfo(
                String.format(
                    "%s|%s",
                    iabProductItemId,
                    paymentId
                )
            )
            // Stored as JSON whose order_id, iab_product_item_id and payment_id fields
            // confirmProSubsOrderInfo and trackUserPurchaseIfNeeded read back.
            mThinkPurchaseController.cachePlayProSubsOrderInfo(orderId, iabProductItemId, paymentId)
            mThinkPurchaseController.setIsUserPurchaseTracked(false)
            mThinkPurchaseController.trackUserPurchaseAsync(
                ThinkPurchaseApi.PaymentMethod.PlaySubs, orderId, paymentId
            )
            if (!mThinkAccountController.isAccountLoggedIn) {
                _purchaseStatus.setValue(PurchaseStatus.LOGIN_REQUIREMENT)
            } else {
                mConfirmProSubsOrderAsyncTask = ConfirmProSubsOrderAsyncTask(
                    context, orderId, iabProductItemId, paymentId
                )
                mConfirmProSubsOrderAsyncTask!!.setConfirmOrderAsyncTaskListener(
                    mConfirmProSubsOrderAsyncTaskListener
                )
                AsyncTaskHighPriority.executeParallel(mConfirmProSubsOrderAsyncTask)
            }
        }
    }

    /**
     * Asks the server for the current license; each call replaces the stored task, and its
     * listener posts both the query status and the new license type.
     */
    private fun refreshLicense() {
        gDebug.d("refreshLicense")
        mQueryThinkLicenseAsyncTask = QueryThinkLicenseAsyncTask(context)
        mQueryThinkLicenseAsyncTask!!.setQueryThinkLicenseAsyncTaskListener(mQueryThinkLicenseAsyncTaskListener)
        AsyncTaskHighPriority.executeParallel(mQueryThinkLicenseAsyncTask)
    }

    /**
     * Consumption is attempted only while a confirmed in-app payment id is waiting; the inventory
     * callback built for it does the rest.
     */
    private fun consumeConfirmedProInAppPurchase() {
        if (mThinkPurchaseController.toConsumeProInAppPaymentId != null) {
            mIabController.queryUserInventory(createConsumeConfirmedProInAppPurchaseCallback())
        }
    }

    /**
     * Login is required unless a local force flag or the remote flag allows paying without login
     * for that SKU family. Example: a PlayProSubs SKU with the local flag false and the remote
     * flag true returns false. PlayProKey never requires login and any other type always does.
     */
    private fun isPurchaseRequiredLoginSku(skuType: SkuType): Boolean {
        return if (skuType == SkuType.InhouseProSubs || skuType == SkuType.InhouseProInApp) {
            !GlobalConfigController.isForce3rdPartyPayNotLoginEnabled && !RemoteConfigController.is3rdPartyPayNotLoginEnabled()
        } else if (skuType == SkuType.PlayProSubs) {
            !GlobalConfigController.isForcePlaySubsNotLoginEnabled && !RemoteConfigController.isPlaySubsNotLoginEnabled()
        } else if (skuType == SkuType.PlayProInApp) {
            !GlobalConfigController.isForcePlayInappNotLoginEnabled && !RemoteConfigController.isPlayInAppNotLoginEnabled()
        } else {
            skuType != SkuType.PlayProKey
        }
    }

    private fun createInhouseProOrderAndPay() {
        // Requires selectedProductSku to be set and to carry InhouseExtraInfo, as SKUs built by
        // parseProductItemsResultInfo do; other extra data makes the cast throw.
        val extraInfo = selectedProductSku!!.extraData as InhouseExtraInfo
        mCreateProSubsOrderAsyncTask = CreateInhouseProSubsOrderAsyncTask(
            context, inhouseProPayMethod, extraInfo.productId, extraInfo.region
        )
        // The listener picks the payment route once the server has created the order.
        mCreateProSubsOrderAsyncTask?.setCreateOrderAsyncTaskListener(mCreateProLifetimeOrderAsyncTaskListener)
        // a sku without billing period is a lifetime product
        mCreateProSubsOrderAsyncTask?.setIsLifeTime(selectedProductSku!!.billingPeriod == null)
        // Runs on the parallel executor so it does not wait behind other queued tasks.
        AsyncTaskHighPriority.executeParallel(mCreateProSubsOrderAsyncTask)
    }

    /**
     * Posts Start only when a task id is given; success posts both the old and new license info
     * and updates licenseType, failure posts the exception.
     */
    private val mQueryThinkLicenseAsyncTaskListener =
        object: QueryThinkLicenseAsyncTaskListener {

            override fun onQueryThinkLicenseStart(taskId: String?) {
                gDebug.d("onQueryThinkLicenseStart")
                if (taskId != null) {
                    _queryThinkLicenseStatus.setValue(
                        QueryThinkLicenseStatus.Start(taskId)
                    )
                }
            }

            override fun onQueryThinkLicenseSuccess(
                thinkLicenseInfo: ThinkLicenseInfo,
                preThinkLicenseInfo: ThinkLicenseInfo?
            ) {
                gDebug.d("onQueryThinkLicenseSuccess")
                _queryThinkLicenseStatus.setValue(
                    QueryThinkLicenseStatus.Success(
                        thinkLicenseInfo,
                        preThinkLicenseInfo
                    )
                )
                _licenseType.setValue(thinkLicenseInfo.licenseType)
            }

            override fun onQueryThinkLicenseFailed(e: Exception?) {
                _queryThinkLicenseStatus.setValue(QueryThinkLicenseStatus.Failure(e))
            }
        }

    /**
     * Handles the result of in-house order creation and routes the new order to the chosen payment
     * client.
     */
    private val mCreateProLifetimeOrderAsyncTaskListener =
        object: CreateOrderAsyncTask.CreateOrderAsyncTaskListener{
            override fun onCreateOrderStart(taskId: String?) {
                if (taskId != null) _createOrderStatus.setValue(CreateOrderStatus.Start(taskId))
            }

            // Example routing: AliPay always goes to Alipay; WeChatPay with contract pay enabled
            // and a subscription goes to contract pay; WeChatPay with a lifetime SKU or the flag
            // off goes to one-time WeChat Pay.
            override fun onCreateOrderSuccess(orderId: String, isLifeTime: Boolean) {
                _createOrderStatus.setValue(CreateOrderStatus.Complete(true))
                val thinkAccountInfo = ThinkAccountController.getInstance(context).savedAccountInfo
                val accountId = if (thinkAccountInfo == null) null else thinkAccountInfo.userId
                when (inhouseProPayMethod) {
                    InhouseProPayMethod.AliPay -> payWithAlipay(orderId, accountId)
                    InhouseProPayMethod.WeChatPay -> when {
                        RemoteConfigController.isEnableWechatContractPay() && !isLifeTime -> {
                            payWithWeChatContractPay(orderId, accountId)
                        }
                        else -> payWithWeChatPay(orderId, accountId)
                    }
                }
            }

            // Fetches the prepay data for the order; the contact sent is the recovery phone number
            // when phone recovery is used, otherwise the recovery email.
            private fun payWithWeChatPay(orderId: String, accountId: String?) {
                mGetWeChatPrePayInfoAsyncTask = GetWeChatPrePayInfoAsyncTask(
                    context, orderId,
                    if (GlobalConfigController.isUsingPhoneForRecovery) UserConfigController.recoveryPhoneNumber else UserConfigController.recoveryEmail,
                    accountId
                )
                mGetWeChatPrePayInfoAsyncTask!!.setGetWeChatPrePayInfoAsyncTaskListener(
                    mGetWeChatPrePayInfoAsyncTaskListener
                )
                AsyncTaskHighPriority.executeParallel(mGetWeChatPrePayInfoAsyncTask)
            }

            // Fetches the pre-entrust data needed to sign a WeChat contract for the order; same
            // contact rule as the one-time WeChat path.
            private fun payWithWeChatContractPay(orderId: String, accountId: String?) {
                val task = GetWeChatPreEnTrustInfoAsyncTask(
                    context, orderId,
                    if (GlobalConfigController.isUsingPhoneForRecovery) UserConfigController.recoveryPhoneNumber else UserConfigController.recoveryEmail,
                    accountId
                )
                task.setGetWeChatPreEnTrustInfoAsyncTaskListener(
                    mGetWeChatPreEnTrustInfoAsyncTaskListener
                )
                AsyncTaskHighPriority.executeParallel(task)
            }

            // Pays the selected SKU's price for the new order; a missing recovery account is sent
            // as an empty string.
            private fun payWithAlipay(orderId: String, accountId: String?) {
                val email = UserConfigController.recoveryAccount ?: ""
                mAliPayController.pay(
                        selectedProductSku!!.priceInfo.priceValue,
                        orderId,
                        accountId,
                        email,
                        createAlipayCallback(this@ProUpgradeViewModel,orderId)
                )
            }

            // Order creation failure only posts Complete(false); no payment is started.
            override fun onCreateOrderFailed() {
                _createOrderStatus.setValue(CreateOrderStatus.Complete(false))
            }
        }

    /**
     * Loading state for one-time WeChat Pay; on success the prepay data is handed to
     * payWithWeChatPay of the view model.
     */
    private val mGetWeChatPrePayInfoAsyncTaskListener =
        object : GetWeChatPrePayInfoAsyncTaskListener {
            override fun onGetWeChatPrePayInfoStart(taskId: String?) {
                gDebug.d("onGetWeChatPrePayInfoStart")
                if (taskId != null) {
                    _loadingWeChatPayStatus.setValue(
                        LoadingWeChatPayStatus.Start(taskId)
                    )
                }
            }

            override fun onGetWeChatPayPayInfoSuccess(
                orderId: String?,
                weChatPrePayInfo: WeChatPrePayInfo?
            ) {
                gDebug.d("onGetWeChatPayPayInfoSuccess enter")
                // With null prepay data nothing is posted, so the loading state stays at Start.
                if (weChatPrePayInfo == null) return
                gDebug.d("onGetWeChatPayPayInfoSuccess")
                _loadingWeChatPayStatus.setValue(LoadingWeChatPayStatus.Success)
                payWithWeChatPay(orderId ?: "", weChatPrePayInfo)
            }

            override fun onGetWeChatPayPayInfoFailed(errorCode: Int) {
                gDebug.d("onGetWeChatPayPayInfoFailed")
                _loadingWeChatPayStatus.setValue(LoadingWeChatPayStatus.Failure)
            }
        }

    /**
     * Loading state for contract pay; on success the pre-entrust id starts the contract payment.
     */
    private val mGetWeChatPreEnTrustInfoAsyncTaskListener: GetWeChatPreEnTrustInfoAsyncTaskListener =
        object : GetWeChatPreEnTrustInfoAsyncTaskListener {
            override fun onGetWeChatPreEnTrustInfoStart(taskId: String?) {
                gDebug.d("onGetWeChatPreEnTrustInfoStart")
                if (taskId != null) {
                    _loadingWeChatPayStatus.setValue(
                        LoadingWeChatPayStatus.Start(taskId)
                    )
                }
            }

            override fun onGetWeChatPreEnTrustInfoSuccess(
                orderId: String?,
                weChatPreEnTrustInfo: WeChatPreEnTrustInfo?
            ) {
                gDebug.d("onGetWeChatPreEnTrustInfoSuccess")
                // Success is posted even when the info is null, but the contract payment starts
                // only with non-null info; a null order id becomes an empty string.
                _loadingWeChatPayStatus.setValue(LoadingWeChatPayStatus.Success)

                weChatPreEnTrustInfo?.let { preEnTrustInfo ->
                    payWithWeChatContractPay(
                        orderId ?: "",
                        preEnTrustInfo.preEnTrustId
                    )
                }

            }

            override fun onGetWeChatPreEnTrustInfoFailed(errorCode: Int) {
                gDebug.d("onGetWeChatPayPayInfoFailed")
                _loadingWeChatPayStatus.setValue(LoadingWeChatPayStatus.Failure)
            }
        }

    /**
     * Listener for in-house (Alipay or WeChat) confirmations; success refreshes the license so the
     * UI sees the new Pro state.
     */
    internal val mConfirmInhouseProPayOrderAsyncTaskListener =

        object : ConfirmOrderAsyncTaskListener {
            override fun onConfirmOrderStart(taskId: String?) {
                gDebug.d("onConfirmOrderStart")
                if (taskId != null) {
                    _confirmOrderStatus.setValue(
                        ConfirmOrderStatus.Start(taskId)
                    )
                }
            }

            override fun onConfirmOrderSuccess() {
                gDebug.d("onConfirmOrderSuccess")
                _confirmOrderStatus.setValue(ConfirmOrderStatus.Success)
                refreshLicense()
            }

            // A failure without a result posts nothing.
            override fun onConfirmOrderFailed(confirmResult: ConfirmResult?) {
                if (confirmResult != null) {
                    _confirmOrderStatus.setValue(ConfirmOrderStatus.Failure(confirmResult))
                }
            }
        }

    /**
     * Listener for Play subscription confirmations; same status handling as the in-house listener.
     */
    private val mConfirmProSubsOrderAsyncTaskListener =
        object : ConfirmOrderAsyncTaskListener {
            override fun onConfirmOrderStart(taskId: String?) {
                if (taskId != null) {
                    _confirmOrderStatus.setValue(
                        ConfirmOrderStatus.Start(taskId)
                    )
                }
            }

            override fun onConfirmOrderSuccess() {
                _confirmOrderStatus.setValue(ConfirmOrderStatus.Success)
                refreshLicense()
            }

            override fun onConfirmOrderFailed(confirmResult: ConfirmResult?) {
                if (confirmResult != null) {
                    _confirmOrderStatus.setValue(ConfirmOrderStatus.Failure(confirmResult))
                }
            }
        }

    /**
     * Listener for Play in-app confirmations; unlike the other two it also consumes the purchase
     * once the outcome is final.
     */
    private val mConfirmIabProOrderAsyncTaskListener =
        object : ConfirmOrderAsyncTaskListener {
            override fun onConfirmOrderStart(taskId: String?) {
                if (taskId != null) {
                    _confirmOrderStatus.setValue(
                        ConfirmOrderStatus.Start(taskId)
                    )
                }
            }

            // After a confirmed in-app order, the license is refreshed and the Play purchase is
            // consumed.
            override fun onConfirmOrderSuccess() {
                _confirmOrderStatus.setValue(ConfirmOrderStatus.Success)
                refreshLicense()
                consumeConfirmedProInAppPurchase()
            }

            // Here the confirm result is non-null by declaration and is always posted.
            override fun onConfirmOrderFailed(confirmResult: ConfirmResult) {
                _confirmOrderStatus.setValue(ConfirmOrderStatus.Failure(confirmResult))
                // When the server says retrying is pointless, the purchase is consumed anyway;
                // otherwise it is kept so a later retry can confirm it.
                if (!confirmResult.shouldRetry) {
                    consumeConfirmedProInAppPurchase()
                }
            }
        }

    /**
     * Listener used before paying again: a paid earlier order is cached and confirmed, and an
     * unpaid one leads to creating a fresh order and paying.
     */
    private val mQueryWeChatPayResultOrPayAsyncTaskListener: QueryWeChatPayResultAsyncTaskListener  = object :
        QueryWeChatPayResultAsyncTaskListener{

        override fun onQueryWeChatPayStart(taskId: String?) {
            if (taskId != null) {
                _queryPayResultStatus.setValue(QueryPayResultStatus.Start(taskId))
            }
        }

        // The stored WeChat order id is cleared whatever the result, so the next purchase starts
        // clean.
        override fun onGetWeChatPayResult(
            orderId: String?,
            weChatPayResult: WeChatPayResult
        ) {
            _queryPayResultStatus.setValue(QueryPayResultStatus.Complete)
            mWeChatPayController.clearLastPayOrderId()
            // The order id is used as both order id and payment id for the cached record.
            if (weChatPayResult == WeChatPayResult.SUCCESS) {
                cacheWeChatPayProOrderInfo(orderId ?: "", orderId ?: "")
                handleUnconfirmedPurchaseIfNeeded()
            } else {
                // Any non-success result starts a new order with the current SKU and pay method; a
                // query error only posts Failure and does not create an order.
                createInhouseProOrderAndPay()
            }
        }

        override fun onQueryWeChatPayError() {
            _queryPayResultStatus.setValue(QueryPayResultStatus.Failure)
        }
    }

    /**
     * Listener for results recovered by checkUnconfirmedPurchase; a success is reported as revenue
     * when a SKU is selected, cached and confirmed, any other result just clears the stored id.
     */
    private val mQueryWeChatPayResultAsyncTaskListener: QueryWeChatPayResultAsyncTaskListener  = object :
        QueryWeChatPayResultAsyncTaskListener{

        override fun onQueryWeChatPayStart(taskId: String?) {
            if (taskId != null) {
                _queryPayResultStatus.setValue(QueryPayResultStatus.Start(taskId))
            }
        }

        override fun onGetWeChatPayResult(
            orderId: String?,
            weChatPayResult: WeChatPayResult
        ) {
            _queryPayResultStatus.setValue(QueryPayResultStatus.Complete)
            mWeChatPayController.clearLastPayOrderId()
            if (weChatPayResult == WeChatPayResult.SUCCESS) {
                if (selectedProductSku != null) {
                    EasyTracker.getInstance().trackPurchase(
                        ThTrackPaymentInfo.Builder().transactionId(orderId)
                            .paymentType(ThTrackPaymentType.Wechat.getName())
                            .currencyCode(selectedProductSku!!.priceInfo.currencyCode)
                            .currencyAmount(selectedProductSku!!.priceInfo.priceValue)
                            .build()
                    )
                }
                // orderId is asserted non-null here, so a success result must come with an order
                // id.
                cacheWeChatPayProOrderInfo(orderId!!, orderId)
                handleUnconfirmedPurchaseIfNeeded()
            }
        }

        override fun onQueryWeChatPayError() {
            _queryPayResultStatus.value = QueryPayResultStatus.Failure
        }
    }

    /**
     * Handles the result of a contract order recovered by checkUnconfirmedPurchase; every outcome
     * except FAILURE_CONTRACT_NOT_PAY clears the stored contract order id.
     */
    private val mQueryWeChatContractPayResultAsyncTaskListener: QueryWeChatContractPayResultAsyncTaskListener =
        object: QueryWeChatContractPayResultAsyncTaskListener{
            override fun onQueryWeChatContractPayStart(taskId: String?) {
                gDebug.d("onQueryWeChatContractPayStart")
                if (taskId != null) {
                    _queryPayResultStatus.setValue(QueryPayResultStatus.Start(taskId))
                }
            }

            override fun onGetWeChatContractPayResult(
                orderId: String,
                weChatContractPayResult: WeChatContractPayResult
            ) {
                gDebug.d("onGetWeChatContractPayResult")
                _queryPayResultStatus.setValue(QueryPayResultStatus.Complete)
                // A successful contract payment is cached and confirmed like a one-time WeChat
                // payment.
                if (weChatContractPayResult === WeChatContractPayResult.SUCCESS) {
                    mWeChatPayController.clearLastContractPayOrderId()
                    cacheWeChatPayProOrderInfo(orderId, orderId)
                    handleUnconfirmedPurchaseIfNeeded()
                } else if (weChatContractPayResult === WeChatContractPayResult.FAILURE_NOT_CONTRACT) {
                    // Not contracted, contract cancelled and other failures only clear the stored
                    // id; no status beyond Complete is posted.
                    mWeChatPayController.clearLastContractPayOrderId()
                } else if (weChatContractPayResult === WeChatContractPayResult.FAILURE_CONTRACT_NOT_PAY) {
                    // Contract signed but not paid: the stored order id is kept so later checks
                    // query it again, and the saved timeout record decides what the UI gets.
                    val weChatContractPayTimeoutString = GlobalConfigController.weChatContractPayTimeoutJson
                    try {
                        // No saved record, or a record for a different order, goes to
                        // handleContractNotPay, which saves a record for this order and starts the
                        // timer; a record for the same order posts ContractNotPay with its saved
                        // isTimeout value.
                        weChatContractPayTimeoutString?.let {
                            JSONObject(it).apply {
                                val timeoutOrderId = optString("orderId")
                                val isTimeout = optBoolean("isTimeout")
                                // Order ids are compared ignoring case.
                                if (orderId.equals(timeoutOrderId, ignoreCase = true)) {
                                    _queryPayResultStatus.setValue(
                                        QueryPayResultStatus.ContractNotPay(
                                            isTimeout,
                                            orderId
                                        )
                                    )
                                } else {
                                    handleContractNotPay(orderId)
                                }
                            }
                        } ?: handleContractNotPay(orderId)
                    } catch (e: JSONException) {
                        // A record that cannot be parsed is only printed, so no ContractNotPay
                        // status is posted for that result.
                        e.printStackTrace()
                    }
                } else if (weChatContractPayResult === WeChatContractPayResult.FAILURE_CONTRACT_CANCEL) {
                    mWeChatPayController.clearLastContractPayOrderId()
                } else if (weChatContractPayResult === WeChatContractPayResult.FAILURE_OTHERS) {
                    mWeChatPayController.clearLastContractPayOrderId()
                }
            }

            override fun onQueryWeChatContractPayError() {
                gDebug.i("onQueryWeChatContractPayError")
                _queryPayResultStatus.setValue(QueryPayResultStatus.Failure)
            }
        }

    /**
     * Records a WeChat payment as an unconfirmed in-house order: backup, cached order with the
     * WeChat method, reset tracked flag, then async tracking. Query paths pass the order id for
     * both parameters; direct payment passes the payment id from the WeChat callback.
     */
    private fun cacheWeChatPayProOrderInfo(wechatPayOrderId: String, paymentId: String) {
        mThinkPurchaseController.setBackupInhouseProSubsOrderInfo(paymentId)
        mThinkPurchaseController.cacheInhouseProSubsOrderInfo(
            wechatPayOrderId, paymentId, ThinkPurchaseApi.PaymentMethod.WeChatPay
        )
        mThinkPurchaseController.setIsUserPurchaseTracked(false)
        mThinkPurchaseController.trackUserPurchaseAsync(
            ThinkPurchaseApi.PaymentMethod.WeChatPay,
            wechatPayOrderId,
            paymentId
        )
    }

    /**
     * Maps the contract cancel task's start, success and failure to cancelWeChatContractPayStatus;
     * Start is posted only with a task id.
     */
    private val mCancelWeChatContractPayListener =

        object : CancelWeChatContractPayListener {
            override fun onCancelStart(taskId: String?) {
                gDebug.d("onCancelWeChatContractPayStart")
                if (taskId != null) {
                    _cancelWeChatContractPayStatus.setValue(CancelWeChatContractPayStatus.Start(taskId))
                }
            }
            override fun onCancelSuccess() {
                gDebug.d("onCancelWeChatContractPaySuccess")
                _cancelWeChatContractPayStatus.value = CancelWeChatContractPayStatus.Success
            }

            override fun onCancelFailure() {
                gDebug.d("onCancelWeChatContractPayFailure")
                _cancelWeChatContractPayStatus.value = CancelWeChatContractPayStatus.Failure
            }
        }

    /**
     * Entry point for confirming after a payment is known: nothing happens without a cached order;
     * otherwise tracking runs first, then login is requested when no account is saved, else
     * confirmation starts.
     */
    private fun handleUnconfirmedPurchaseIfNeeded() {
        if (hasCachedUnconfirmedPurchase()) {
            trackUserPurchaseIfNeeded()
            // This checks the saved account info, while the direct payment callbacks check
            // isAccountLoggedIn.
            if (mThinkAccountController.savedAccountInfo == null) {
                _purchaseStatus.setValue(PurchaseStatus.LOGIN_REQUIREMENT)
            } else {
                doConfirmLastPurchaseOrder()
            }
        }
    }

    /**
     * True if any kind of unconfirmed order is cached, checked in the order in-house, Play
     * subscription, Play in-app.
     */
    private fun hasCachedUnconfirmedPurchase(): Boolean {
        val inhouseProSubsOrderInfo = mThinkPurchaseController.cachedInhouseProSubsOrderInfo
        if (inhouseProSubsOrderInfo != null) {
            return true
        }
        val playProSubsOrderJson = mThinkPurchaseController.cachedPlayProSubsOrderJson
        return if (playProSubsOrderJson != null) {
            true
        } else mThinkPurchaseController.hasCachedUnconfirmedProInAppIabPurchase()
    }

    /**
     * Reports each cached order kind that has non-empty ids, so up to three tracking calls can be
     * made; the tracked flag is only read here, not set.
     */
    private fun trackUserPurchaseIfNeeded() {
        if (mThinkPurchaseController.isUserPurchaseTracked) {
            return
        }
        // In-house orders also need a payment method, because it is passed to tracking.
        val cachedInhouseProOrderInfo = mThinkPurchaseController.cachedInhouseProSubsOrderInfo
        if (cachedInhouseProOrderInfo != null) {
            // track inhouse purchase
            val thinkOrderId = cachedInhouseProOrderInfo.orderId
            val paymentId = cachedInhouseProOrderInfo.paymentId
            if (!TextUtils.isEmpty(thinkOrderId)
                && !TextUtils.isEmpty(paymentId)
                && cachedInhouseProOrderInfo.paymentMethod != null
            ) {
                mThinkPurchaseController
                    .trackUserPurchaseAsync(
                        cachedInhouseProOrderInfo.paymentMethod, thinkOrderId, paymentId
                    )
            }
        }
        // Missing JSON fields read as empty strings and are skipped by the emptiness check.
        val cachedPlaySubsOrderJson = mThinkPurchaseController.cachedPlayProSubsOrderJson
        if (cachedPlaySubsOrderJson != null) {
            // track play subs purchase
            val thinkOrderId = cachedPlaySubsOrderJson.optString("order_id")
            val paymentId =
                cachedPlaySubsOrderJson.optString("payment_id") // Google Play payment ID
            if (!TextUtils.isEmpty(thinkOrderId) && !TextUtils.isEmpty(paymentId)) {
                mThinkPurchaseController.trackUserPurchaseAsync(
                    ThinkPurchaseApi.PaymentMethod.PlaySubs, thinkOrderId, paymentId
                )
            }
        }
        // The in-app record stores the Play order id as thinkOrderId.
        val cachedProInAppIabPurchaseInfo =
            mThinkPurchaseController.cachedProInAppIabPurchaseInfo
        if (cachedProInAppIabPurchaseInfo != null) {
            // track play pro in-app purchase
            val thinkOrderId = cachedProInAppIabPurchaseInfo.thinkOrderId
            val paymentId = cachedProInAppIabPurchaseInfo.paymentId
            if (!TextUtils.isEmpty(thinkOrderId) && !TextUtils.isEmpty(paymentId)) {
                mThinkPurchaseController.trackUserPurchaseAsync(
                    ThinkPurchaseApi.PaymentMethod.PlayInapp, thinkOrderId, paymentId
                )
            }
        }
    }

    /**
     * Confirms one cached order per call, in priority in-house, then Play subscription, then Play
     * in-app; each kind is skipped when the cached license already covers it.
     */
    private fun doConfirmLastPurchaseOrder() {
        val thinkLicenseInfo = mThinkLicenseController.cachedLicenseInfo
        val licenseType = thinkLicenseInfo?.licenseType
        val inhouseProOrderInfo = mThinkPurchaseController.cachedInhouseProSubsOrderInfo
        // In-house orders are skipped only for ProLifetime, so with a ProSubs license and both
        // in-house and subscription orders cached, the in-house order is confirmed.
        if (inhouseProOrderInfo != null && licenseType != LicenseType.ProLifetime) {
            confirmInhouseProPayOrderInfo(context)
            return
        }
        val playSubsOrderJson = mThinkPurchaseController.cachedPlayProSubsOrderJson
        // A subscription order is skipped for ProLifetime and ProSubs; the in-app check below then
        // still runs.
        if (playSubsOrderJson != null && licenseType != LicenseType.ProLifetime && licenseType != LicenseType.ProSubs
        ) {
            confirmProSubsOrderInfo(context)
            return
        }
        // In-app purchases are confirmed unless the license is already ProLifetime.
        if (mThinkPurchaseController.hasCachedUnconfirmedProInAppIabPurchase()) {
            // in-app iab pro purchase un-confirmed
            if (licenseType != LicenseType.ProLifetime) {
                confirmProInAppOrderInfo(context)
            }
        }
    }

    /**
     * Reads the cached in-house order and confirms it; a record with an empty order id, an empty
     * payment id or no payment method is left as it is.
     */
    private fun confirmInhouseProPayOrderInfo(context: Context) {
        val cachedInhouseProOrderInfo = mThinkPurchaseController.cachedInhouseProSubsOrderInfo ?: return
        val thinkOrderId = cachedInhouseProOrderInfo.orderId
        val paymentId = cachedInhouseProOrderInfo.paymentId
        if (!TextUtils.isEmpty(thinkOrderId)
            && !TextUtils.isEmpty(paymentId)
            && cachedInhouseProOrderInfo.paymentMethod != null
        ) {
            // Only WeChatPay maps to the WeChat method; every other stored method is confirmed as
            // Alipay.
            val paymentMethod = if (cachedInhouseProOrderInfo.paymentMethod === ThinkPurchaseApi.PaymentMethod.WeChatPay)
                InhouseProPayMethod.WeChatPay
            else InhouseProPayMethod.AliPay
            mConfirmInhouseProPayOrderAsyncTask =
                ConfirmInhouseProPayOrderAsyncTask(context, thinkOrderId, paymentId, paymentMethod)
            mConfirmInhouseProPayOrderAsyncTask?.setConfirmOrderAsyncTaskListener(
                mConfirmInhouseProPayOrderAsyncTaskListener
            )
            AsyncTaskHighPriority.executeParallel(mConfirmInhouseProPayOrderAsyncTask)
        }
    }

    /**
     * Needs all three JSON fields; an empty value for any of them skips the confirmation and
     * leaves the cache in place.
     */
    private fun confirmProSubsOrderInfo(context: Context) {
        val cachedPlayPurchaseInfo = mThinkPurchaseController.cachedPlayProSubsOrderJson ?: return
        val orderId = cachedPlayPurchaseInfo.optString("order_id")
        val iabProductItemId = cachedPlayPurchaseInfo.optString("iab_product_item_id")
        val paymentId = cachedPlayPurchaseInfo.optString("payment_id")
        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(iabProductItemId) && !TextUtils.isEmpty(
                paymentId
            )
        ) {
            mConfirmProSubsOrderAsyncTask =
                ConfirmProSubsOrderAsyncTask(context, orderId, iabProductItemId, paymentId)
            mConfirmProSubsOrderAsyncTask!!.setConfirmOrderAsyncTaskListener(
                mConfirmProSubsOrderAsyncTaskListener
            )
            AsyncTaskHighPriority.executeParallel(mConfirmProSubsOrderAsyncTask)
        }
    }

    /**
     * Confirms the cached in-app purchase; the task's listener consumes it after success or after
     * a final failure.
     */
    private fun confirmProInAppOrderInfo(context: Context) {
        val backupIabPurchaseInfo =
            mThinkPurchaseController.cachedProInAppIabPurchaseInfo ?: return
        val thinkOrderId = backupIabPurchaseInfo.thinkOrderId
        val iabProductItemId = backupIabPurchaseInfo.iabProductItemId
        val paymentId = backupIabPurchaseInfo.paymentId
        if (!TextUtils.isEmpty(thinkOrderId) && !TextUtils.isEmpty(iabProductItemId) && !TextUtils.isEmpty(
                paymentId
            )
        ) {
            mConfirmIabProInAppAsyncTask =
                ConfirmIabProInAppAsyncTask(context, thinkOrderId, iabProductItemId, paymentId)
            mConfirmIabProInAppAsyncTask!!.setConfirmOrderAsyncTaskListener(
                mConfirmIabProOrderAsyncTaskListener
            )
            AsyncTaskHighPriority.executeParallel(mConfirmIabProInAppAsyncTask)
        }
    }

    /**
     * purchase a subscription pro license, it should be called when user click the purchase button of a
     * subscription license.
     */
    private fun purchaseWithGPIabSubs() {
        // Play SKUs carry their Play product id as a String in extraData; any other type makes
        // this cast throw.
        val iabProductId = selectedProductSku!!.extraData as String
        gDebug.d("Play pay for the iabProduct: $iabProductId")
        EasyTracker.getInstance().sendEvent(
            "iab_subs_pay_start",
            EventParamBuilder().add(
                "where", "from_upgrade_pro"
            ).build()
        )
        EasyTracker.getInstance().sendEvent(
            "begin_checkout",
            EventParamBuilder().add("where", "from_upgrade_pro").build()
        )
        // The payment callback runs after Play returns; a valid purchase is cached and confirmed
        // through handleIabSubsPurchaseInfo.
        mIabController.pay_subs_product(
            mActivityRef.get(),
            iabProductId, object : IabPayCallback {
                override fun onIabPaySuccess(purchase: Purchase) {
                    EasyTracker.getInstance().sendEvent(
                        "iab_subs_pay_complete",
                        EventParamBuilder().add(
                            "where",
                            "from_upgrade_pro"
                        ).build()
                    )
                    EasyTracker.getInstance().sendEvent(
                        "iab_pay_complete",
                        EventParamBuilder()
                            .add("where", "from_upgrade_pro").build()
                    )
                    EasyTracker.getInstance().sendEvent("UpgradeIab", null)
                    // A purchase lacking order id, product id or token counts as a failed payment.
                    val orderId = purchase.orderId
                    val iabProductItemId = purchase.skus[0]
                    val paymentId = purchase.purchaseToken
                    if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(iabProductItemId) && !TextUtils.isEmpty(
                            paymentId
                        )
                    ) {
                        EasyTracker.getInstance().sendEvent(
                            "iab_subs_pay_result",
                            EventParamBuilder().add(
                                "result",
                                "success"
                            ).build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder().add(
                                "result", "success"
                            ).build()
                        )
                        // Success is posted before caching and confirming, so the UI can react
                        // while confirmation runs.
                        _paymentStatus.setValue(PaymentStatus.Success)
                        handleIabSubsPurchaseInfo(purchase)
                        val extraData = selectedProductSku!!.extraData
                        if (extraData is String) {
                            // The purchased product id is saved through a new IntroductoryHelper
                            // for this context, not through mIntroductoryHelper.
                            IntroductoryHelper(context).savePurchasedId(extraData)
                        }
                    } else {
                        EasyTracker.getInstance().sendEvent(
                            "iab_subs_pay_result",
                            EventParamBuilder().add(
                                "result", "failure"
                            ).add("reason", "invalid_pay_info").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder().add(
                                "result", "failure"
                            ).add("reason", "invalid_pay_info").build()
                        )
                        val failureTip = context.getString(R.string.pay_failed)
                        _paymentStatus.setValue(PaymentStatus.Failure(failureTip))
                    }
                }

                override fun onIabPayFailed(errorCode: Int) {
                    EasyTracker.getInstance().sendEvent(
                        "iab_subs_pay_result",
                        EventParamBuilder().add(
                            "result", "failure"
                        ).add("reason", errorCode.toString()).build()
                    )
                    EasyTracker.getInstance().sendEvent(
                        "pro_pay_result",
                        EventParamBuilder().add(
                            "result", "failure"
                        ).build()
                    )
                    // Code 7 is shown as an already-purchased license, code 1 posts nothing, and
                    // any other code becomes a failure message with the code appended, e.g. 6
                    // gives the pay_failed text followed by " (6)".
                    if (errorCode == 7) {
                        _purchaseStatus.setValue(PurchaseStatus.ALREADY_PURCHASED_IAB_LICENSE)
                    } else if (errorCode != 1
                    ) {
                        val failureTip =
                            context.getString(R.string.pay_failed) + " (" + errorCode + ")"
                        _paymentStatus.setValue(PaymentStatus.Failure(failureTip))
                    }
                }
            })
    }

    /**
     * purchase an one-time pro license, it should be called when user click the purchase button of a
     * one-time pro license.
     */
    private fun purchaseWithGPIabPro() {
        // Same precondition as the subscription path: extraData must be the Play product id
        // String.
        val iabProductId = selectedProductSku!!.extraData as String
        gDebug.d("Play pay for the iabProduct: $iabProductId")
        EasyTracker.getInstance().sendEvent(
            "iab_inapp_pay_start",
            EventParamBuilder().add(
                "where",
                "from_upgrade_pro"
            ).build()
        )
        EasyTracker.getInstance().sendEvent(
            "begin_checkout",
            EventParamBuilder()
                .add("where", "from_upgrade_pro").build()
        )
        // A valid in-app purchase is cached and confirmed through handleIabProInAppPurchaseInfo;
        // its listener consumes it afterwards.
        mIabController.pay_inapp_product(
            mActivityRef.get(),
            iabProductId, object : IabPayCallback {
                override fun onIabPaySuccess(purchase: Purchase) {
                    EasyTracker.getInstance().sendEvent(
                        "iab_inapp_pay_complete",
                        EventParamBuilder().add(
                            "where",
                            "from_upgrade_pro"
                        ).build()
                    )
                    EasyTracker.getInstance().sendEvent(
                        "iab_pay_complete",
                        EventParamBuilder().add(
                            "where",
                            "from_upgrade_pro"
                        ).build()
                    )
                    EasyTracker.getInstance().sendEvent("UpgradePro", null)
                    val orderId = purchase.orderId
                    val iabProductItemId = purchase.skus[0]
                    val paymentId = purchase.purchaseToken
                    if (!TextUtils.isEmpty(orderId)
                        && !TextUtils.isEmpty(iabProductItemId) && !TextUtils.isEmpty(
                            paymentId
                        )
                    ) {
                        EasyTracker.getInstance().sendEvent(
                            "iab_inapp_pay_result",
                            EventParamBuilder()
                                .add("result", "success").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder()
                                .add("result", "success").build()
                        )
                        _paymentStatus.setValue(PaymentStatus.Success)
                        handleIabProInAppPurchaseInfo(purchase)
                    } else {
                        val failureTip: String = context.getString(R.string.pay_failed)
                        EasyTracker.getInstance().sendEvent(
                            "iab_inapp_pay_result",
                            EventParamBuilder().add(
                                "result", "failure"
                            ).add("reason", "invalid_pay_info").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder().add("result", "failure")
                                .build()
                        )
                        _paymentStatus.setValue(PaymentStatus.Failure(failureTip))
                    }
                }

                override fun onIabPayFailed(errorCode: Int) {
                    EasyTracker.getInstance().sendEvent(
                        "iab_inapp_pay_result",
                        EventParamBuilder().add(
                            "result", "failure"
                        ).add("reason", errorCode.toString()).build()
                    )
                    // The reason sent with pro_pay_result follows the code: 7 gives
                    // "already_owned", 1 gives "cancel" with no UI status, and other codes keep
                    // "error" and post a failure message with the code.
                    var reason = "error"
                    if (errorCode == 7) {
                        _purchaseStatus.setValue(PurchaseStatus.ALREADY_PURCHASED_IAB_LICENSE)
                        reason = "already_owned"
                    } else if (errorCode != 1) {
                        val failureTip =
                            context.getString(R.string.pay_failed) + " (" + errorCode + ")"
                        _paymentStatus.setValue(PaymentStatus.Failure(failureTip))
                    } else {
                        reason = "cancel"
                    }
                    EasyTracker.getInstance().sendEvent(
                        "pro_pay_result",
                        EventParamBuilder().add(
                            "result",
                            "failure"
                        ).add("reason", reason).build()
                    )
                }
            })
    }

    /**
     * The flag is set before handing off to WeChat, so an ON_START that comes before either
     * callback runs checkUnconfirmedPurchase.
     */
    private fun payWithWeChatPay(orderId: String, weChatPrePayInfo: WeChatPrePayInfo) {
        mWeChatPayRequested = true
        mWeChatPayController.pay(orderId, weChatPrePayInfo,
            object : WeChatPayCallback {
                override fun onPaySucceeded(paymentId: String?) {
                    gDebug.d("WeChatPayController onPaySucceeded")
                    // A payment counts as successful only with a non-empty payment id; otherwise
                    // it is reported as failed with invalid pay info.
                    if (!TextUtils.isEmpty(paymentId)&&paymentId!=null) {
                        _paymentStatus.setValue(PaymentStatus.Success)
                        if (selectedProductSku != null) {
                            EasyTracker.getInstance().trackPurchase(
                                ThTrackPaymentInfo.Builder().transactionId(orderId)
                                    .paymentType(ThTrackPaymentType.Wechat.getName())
                                    .currencyCode(selectedProductSku!!.priceInfo.currencyCode)
                                    .currencyAmount(selectedProductSku!!.priceInfo.priceValue)
                                    .build()
                            )
                        }
                        EasyTracker.getInstance().sendEvent(
                            "wechat_pay_result",
                            EventParamBuilder()
                                .add("result", "success").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder()
                                .add("result", "success").build()
                        )
                        cacheWeChatPayProOrderInfo(orderId, paymentId)
                        // Confirmation starts only when an account is logged in; otherwise the
                        // cached order waits for confirmOrderAfterLogin.
                        if (!mThinkAccountController.isAccountLoggedIn) {
                            _purchaseStatus.setValue(PurchaseStatus.LOGIN_REQUIREMENT)
                        } else {
                            mConfirmInhouseProPayOrderAsyncTask =
                                ConfirmInhouseProPayOrderAsyncTask(
                                    context, orderId, paymentId,
                                    InhouseProPayMethod.WeChatPay
                                )
                            mConfirmInhouseProPayOrderAsyncTask?.setConfirmOrderAsyncTaskListener(
                                mConfirmInhouseProPayOrderAsyncTaskListener
                            )
                            AsyncTaskHighPriority.executeParallel(mConfirmInhouseProPayOrderAsyncTask)
                        }
                    } else {
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder()
                                .add("result", "failure").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "wechat_pay_result",
                            EventParamBuilder()
                                .add(
                                    "result", "failure"
                                )
                                .add("reason", "invalid_pay_info").build()
                        )
                        val failureTip: String =
                            context.getString(R.string.pay_failed)
                        _paymentStatus.setValue(PaymentStatus.Failure(failureTip))
                    }

                    // Both outcomes reset the flag and the stored order id, so ON_START does not
                    // check this payment again.
                    mWeChatPayRequested = false
                    mWeChatPayController.clearLastPayOrderId()
                }

                override fun onPayFailed(errorCode: Int) {
                    gDebug.d("WeChatPayController onPayFailed")
                    var failureTip: String
                    var reason = "error"
                    // -2 is shown as cancelled and tracked with reason "cancel"; -3 shows the
                    // WeChat-not-installed text with the code; any other code shows the generic
                    // failure text with the code.
                    if (-2 == errorCode) {
                        failureTip = context.getString(R.string.pay_cancelled)
                        reason = "cancel"
                    } else if (-3 == errorCode) {
                        failureTip = context.getString(
                            R.string.pay_with_wechat_not_install
                        ) + " (" + errorCode + ")"
                    } else {
                        failureTip = context.getString(R.string.pay_failed
                            ) + " (" + errorCode + ")"
                    }
                    EasyTracker.getInstance().sendEvent(
                        "wechat_pay_result",
                        EventParamBuilder()
                            .add("result", "failure")
                            .add("reason", errorCode).build()
                    )
                    EasyTracker.getInstance().sendEvent(
                        "pro_pay_result",
                        EventParamBuilder()
                            .add("result", "failure")
                            .add("reason", reason).build()
                    )
                    _paymentStatus.setValue(PaymentStatus.Failure(failureTip))
                    mWeChatPayRequested = false
                    mWeChatPayController.clearLastPayOrderId()
                }
            })
    }

    /**
     * Same flow as one-time WeChat Pay but through contract pay, using mWeChatContractRequested
     * and the stored contract order id.
     */
    private fun payWithWeChatContractPay(orderId: String, preEnTrustId: String) {
        mWeChatContractRequested = true
        mWeChatPayController.contractPay(orderId, preEnTrustId,
            object : WeChatContractPayCallback {
                override fun onPaySucceeded(paymentId: String?) {
                    gDebug.d("WeChatPayController contract pay onPaySucceeded")
                    // Success requires a non-empty payment id; that id is then passed to the
                    // confirm task.
                    if (!TextUtils.isEmpty(paymentId)) {
                        _paymentStatus.setValue(PaymentStatus.Success)
                        if (selectedProductSku != null) {
                            EasyTracker.getInstance().trackPurchase(
                                ThTrackPaymentInfo.Builder().transactionId(orderId)
                                    .paymentType(ThTrackPaymentType.Wechat.getName())
                                    .currencyCode(selectedProductSku!!.priceInfo.currencyCode)
                                    .currencyAmount(selectedProductSku!!.priceInfo.priceValue)
                                    .build()
                            )
                        }
                        EasyTracker.getInstance().sendEvent(
                            "wechat_contract_pay_result",
                            EventParamBuilder()
                                .add("result", "success").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder()
                                .add("result", "success").build()
                        )
                        cacheWeChatPayProOrderInfo(orderId, paymentId ?: "")
                        if (!mThinkAccountController.isAccountLoggedIn) {
                            _purchaseStatus.setValue(PurchaseStatus.LOGIN_REQUIREMENT)
                        } else {
                            mConfirmInhouseProPayOrderAsyncTask =
                                ConfirmInhouseProPayOrderAsyncTask(
                                    context, orderId, paymentId!!,
                                    InhouseProPayMethod.WeChatPay
                                )
                            mConfirmInhouseProPayOrderAsyncTask?.setConfirmOrderAsyncTaskListener(
                                mConfirmInhouseProPayOrderAsyncTaskListener
                            )
                            AsyncTaskHighPriority.executeParallel(mConfirmInhouseProPayOrderAsyncTask)
                        }
                    } else {
                        EasyTracker.getInstance().sendEvent(
                            "pro_pay_result",
                            EventParamBuilder()
                                .add("result", "failure").build()
                        )
                        EasyTracker.getInstance().sendEvent(
                            "wechat_contract_pay_result",
                            EventParamBuilder()
                                .add(
                                    "result",
                                    "failure"
                                )
                                .add("reason", "invalid_pay_info").build()
                        )
                        val failureTip = context
                            .getString(R.string.pay_failed)
                        _paymentStatus.value = PaymentStatus.Failure(failureTip)
                    }
                    // Reset on both outcomes, so ON_START does not check this contract payment
                    // again.
                    mWeChatContractRequested = false
                    mWeChatPayController.clearLastContractPayOrderId()
                }

                override fun onPayFailed(errorCode: Int) {
                    gDebug.d("WeChatPayController contract pay onPayFailed")
                    var failureTip: String
                    var reason = "error"
                    if (-2 == errorCode) {
                        failureTip = context
                            .getString(R.string.pay_cancelled)
                        reason = "cancel"
                    } else if (-3 == errorCode) {
                        failureTip = context.getString(
                            R.string.pay_with_wechat_not_install
                        ) + " (" + errorCode + ")"
                    } else {
                        failureTip = context.getString(
                            R.string.pay_failed
                            ) + " (" + errorCode + ")"
                    }
                    EasyTracker.getInstance().sendEvent(
                        "wechat_contract_pay_result",
                        EventParamBuilder()
                            .add("result", "failure")
                            .add("reason", errorCode).build()
                    )
                    EasyTracker.getInstance().sendEvent(
                        "pro_pay_result",
                        EventParamBuilder()
                            .add("result", "failure")
                            .add("reason", reason).build()
                    )
                    _paymentStatus.value = PaymentStatus.Failure(failureTip)
                    mWeChatContractRequested = false
                    mWeChatPayController.clearLastContractPayOrderId()
                }
            })
    }

    /**
     * Posts ContractNotPay with isTimeout false, saves {"orderId": orderId, "isTimeout": false} as
     * the timeout record, and starts a new WeChatContractPayTimer; a later not-paid result for the
     * same order reads this record back instead of coming here again.
     */
    private fun handleContractNotPay(orderId: String) {
        _queryPayResultStatus.setValue(QueryPayResultStatus.ContractNotPay(false, orderId))
        val jsonObject = JSONObject()
        with(jsonObject) {
            put("orderId", orderId)
            put("isTimeout", false)
        }
        GlobalConfigController.weChatContractPayTimeoutJson = jsonObject.toString()
        WeChatContractPayTimer.newInstance().start()
    }

    /**
     * Payment choices for in-house SKUs; they map to the API's PaymentMethod values when orders
     * are created and confirmed.
     */
    enum class InhouseProPayMethod {
        AliPay, WeChatPay
    }

    /**
     * One-shot purchase outcomes for the UI; LOGIN_REQUIREMENT, VERIFY_EMAIL,
     * ALREADY_PURCHASED_IAB_LICENSE and PURCHASE_PRO_KEY are the values set in this class.
     */
    enum class PurchaseStatus {
        PLAY_SERVICE_UNAVAILABLE, BILLING_SERVICE_UNAVAILABLE, LOGIN_REQUIREMENT, VERIFY_EMAIL,
        ALREADY_PURCHASED_IAB_LICENSE, PURCHASE_PRO_KEY
    }

    /**
     * Two trial UI states: the subtitle with its visibility, or the full trial-license screen.
     */
    sealed interface TrialLicenseUiStatus {
        data class ShowGetTrialSubTitle(val isShow: Boolean) : TrialLicenseUiStatus
        object ShowGetTrialLicenseUi : TrialLicenseUiStatus
    }

    /**
     * Status of a license refresh; Success carries the new license and the previous one so the UI
     * can compare them.
     */
    sealed interface QueryThinkLicenseStatus {
        data class Start(val taskId: String) : QueryThinkLicenseStatus
        data class Success(
            val thinkLicenseInfo: LicenseInfos.ThinkLicenseInfo,
            val preThinkLicenseInfo: LicenseInfos.ThinkLicenseInfo?
        ) : QueryThinkLicenseStatus

        data class Failure(val e: Exception?) : QueryThinkLicenseStatus
    }

    /**
     * Shared by all three confirm listeners, so the UI sees one confirmation state whichever
     * payment kind is confirmed.
     */
    sealed interface ConfirmOrderStatus {
        data class Start(val taskId: String) : ConfirmOrderStatus
        object Success : ConfirmOrderStatus
        data class Failure(val confirmResult: ConfirmResult) : ConfirmOrderStatus
    }

    /**
     * Shared by the one-time and contract pay-result queries; ContractNotPay carries whether the
     * saved record marks the order as timed out.
     */
    sealed interface QueryPayResultStatus {
        data class Start(val taskId: String) : QueryPayResultStatus
        object Complete : QueryPayResultStatus
        object Failure : QueryPayResultStatus
        data class ContractNotPay(val isTimeout: Boolean, val orderId: String) : QueryPayResultStatus
    }

    /**
     * Complete carries whether the server created the order; only on success does a payment start.
     */
    sealed interface CreateOrderStatus {
        data class Start(val taskId: String) : CreateOrderStatus
        data class Complete(val isSuccess: Boolean) : CreateOrderStatus
    }

    /**
     * Result of the payment step itself, before server confirmation; Failure carries the text to
     * show.
     */
    sealed interface PaymentStatus {
        object Success : PaymentStatus
        data class Failure(val message: String) : PaymentStatus
    }

    /**
     * Receives the product list; null means no products could be loaded, whatever the cause.
     */
    interface QuerySkuCallback {
        /**
         * @param skuData gp product list
         */
        fun onQuerySkuFinished(skuData: ThinkSkuData?)

        /**
         * query google play products error
         */
        fun onQueryFailed(billingError: BillingError?)
    }

    /**
     * Loading state while prepay or pre-entrust data is fetched for WeChat.
     */
    sealed interface LoadingWeChatPayStatus {
        data class Start(val taskId: String) : LoadingWeChatPayStatus
        object Success : LoadingWeChatPayStatus
        object Failure : LoadingWeChatPayStatus
    }

    /**
     * State of a contract cancel request started by cancelWeChatContractPay.
     */
    sealed interface CancelWeChatContractPayStatus {
        data class Start(val taskId: String) : CancelWeChatContractPayStatus
        object Success : CancelWeChatContractPayStatus
        object Failure : CancelWeChatContractPayStatus
    }

    /**
     * Contract SKU results; unlike QuerySkuCallback, request errors have their own
     * onQuerySkuFailed.
     */
    interface QueryWeChatContractPaySkuCallback {
        fun onQuerySkuFinished(skuData: ThinkSkuData?)
        fun onQuerySkuFailed()
    }

    /**
     * Creates an in-house order for one product and region with the chosen pay method; the base
     * task reports start, success and failure to its listener.
     */
    private class CreateInhouseProSubsOrderAsyncTask(
        context: Context, paymentMethod: InhouseProPayMethod, productItemId: String, region: String
    ) : CreateOrderAsyncTask(context) {
        private val mProductItemId: String
        private val mProPaymentMethod: InhouseProPayMethod
        private val mRegion: String

        /**
         * The contact sent is the recovery phone number when phone recovery is used, otherwise the
         * recovery email, and an empty string when missing.
         */
        override fun doCreateOrder(): OrderInfo {
            val accountInfo: ThinkAccountInfo? = mThinkAccountController.getSavedAccountInfo()
            val userEmail =
                if (GlobalConfigController.isUsingPhoneForRecovery) UserConfigController.recoveryPhoneNumber else UserConfigController.recoveryEmail
            val paymentMethod =
                if (InhouseProPayMethod.WeChatPay == mProPaymentMethod) PaymentMethod.WeChatPay else PaymentMethod.Alipay
            return mThinkPurchaseApi!!.createInhouseProOrder(
                paymentMethod,
                userEmail?:"",
                accountInfo,
                mProductItemId,
                mRegion
            )
        }

        init {
            mProPaymentMethod = paymentMethod
            mProductItemId = productItemId
            mRegion = region
        }
    }

    class ConfirmInhouseProPayOrderAsyncTask internal constructor(
        context: Context,
        orderId: String,
        private val mPaymentId: String,
        private val mPayMethod: InhouseProPayMethod
    ) : ConfirmOrderAsyncTask(context, orderId) {

        /**
         * The confirm error codes 400505, 400506 and 400803 are treated as an invalid payment id.
         */
        override fun isInvalidPaymentId(): Boolean {
            return mErrorCode == 400505 || mErrorCode == 400506 || mErrorCode == 400803
        }

        /**
         * Confirms the order with the saved account, sending WeChatPay or Alipay according to the
         * stored pay method.
         */
        override fun doConfirmOrder(): Boolean {
            val accountInfo = mThinkAccountController.getSavedAccountInfo()
            val payMethod =
                if (InhouseProPayMethod.WeChatPay == mPayMethod) PaymentMethod.WeChatPay else PaymentMethod.Alipay
            return mThinkPurchaseApi!!.confirmInhouseProPayOrder(
                accountInfo, mOrderId, mPaymentId, payMethod
            )
        }

        /**
         * Success clears both the cached order and its backup; an invalid payment id clears only
         * the cached order; any other failure keeps both so confirmation can be retried. The base
         * handling runs last, after the cache is updated.
         */
        override fun onPostRun(result: Boolean) {
            if (result) {
                mThinkPurchaseApi!!.clearCachedInhouseProSubsOrderInfo()
                mThinkPurchaseApi!!.setBackupInhouseProSubsOrderInfo(null)
            } else {
                if (isInvalidPaymentId()) {
                    // the payment id is invalid, just clear the cached info
                    mThinkPurchaseApi!!.clearCachedInhouseProSubsOrderInfo()
                }
            }
            super.onPostRun(result)
        }
    }

    /**
     * Carries the in-house product item id and the region its prices were fetched for, from
     * parseProductItemsResultInfo to order creation.
     */
    private class InhouseExtraInfo(val productId: String, val region: String)
}
