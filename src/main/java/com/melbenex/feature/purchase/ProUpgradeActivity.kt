/*
 * Runs the Pro upgrade screen: it reads a start purpose from the launching Intent and asks
 * ProUpgradeViewModel to load offers, load trial info or confirm an order after login, then draws
 * whatever the view model publishes. SKUs fill a grid of options and payment methods fill a
 * vertical list, and each choice is written back into the view model (selectedProductSku,
 * isWeChatPaySelected, inhouseProPayMethod) for the pay button to act on. Each long-running
 * view-model step reports a status whose Start case shows a progress dialog under a fixed tag and
 * whose end cases dismiss that tag. The nested dialog fragments call back into this activity or
 * its view model. initData depends on the extras that initView stores in fields.
 */
package com.melbenex.feature.purchase

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.transition.TransitionManager

import com.melbenex.R
import com.melbenex.data.bean.BillingPeriod
import com.melbenex.data.bean.ThinkSku
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.databinding.ActivityProUpgradeBinding
import com.melbenex.feature.account.main.container.CompositeLoginActivity
import com.melbenex.feature.license.bean.ConfirmResult
import com.melbenex.feature.license.bean.ThinkSkuData
import com.melbenex.feature.license.licensemanager.bean.LicenseType
import com.melbenex.feature.purchase.profeature.ProFeature
import com.melbenex.feature.web.WebActivity
import com.melbenex.ui.activity.BaseActivity
import com.melbenex.ui.adapter.ColorDividerItemDecoration
import com.melbenex.ui.adapter.ProGridDividerItemDecoration
import com.melbenex.ui.dialog.LicenseDialogs
import com.melbenex.util.CommonUtils
import com.melbenex.util.FeedbackHelper
import com.melbenex.util.RecoveryFileUtils
import com.melbenex.util.ScreenUtils
import com.melbenex.util.ToastUtils
import com.melbenex.util.UiUtils
import com.welvelix.common.ThLog
import com.welvelix.common.track.EasyTracker
import com.welvelix.common.ui.MarketHost
import com.welvelix.common.ui.dialog.ProgressDialogFragment
import com.welvelix.common.ui.dialog.ThinkDialogFragment

import kotlinx.coroutines.delay

/**
 * Gives BaseActivity its root view through getBindingView and fills the screen in the initView and
 * initData overrides.
 */
class ProUpgradeActivity : BaseActivity() {
    companion object {
        private val gDebug = ThLog.fromClass(ProUpgradeActivity::class.java)

        /**
         * Intent extra keys: the factory methods below write the start purpose and, for the
         * downgrade entry, the medium and downgrade type, while initView reads the pro feature key
         * if a caller supplies it.
         */
        private const val INTENT_KEY_PRO_FEATURE = "pro_feature"
        private const val INTENT_KEY_MEDIUM = "medium"
        private const val INTENT_KEY_START_PURPOSE = "start_purpose"
        private const val INTENT_KEY_DOWNGRADE_TYPE = "downgrade_type"
        /**
         * Start purposes handled in initData; any other value, including the -1 default when the
         * extra is absent, makes initData throw IllegalStateException.
         */
        private const val INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO = 1
        private const val INTENT_VALUE_START_PURPOSE_GET_TRIAL_LICENSE = 2
        private const val INTENT_VALUE_START_PURPOSE_CONFIRM_ORDER_AFTER_LOGIN = 3
        /**
         * Fragment tags: each progress dialog is shown under one tag and later dismissed by the
         * same tag through UiUtils.dismissDialogFragment, and the login prompt tag is also looked
         * up to avoid showing a second copy.
         */
        private const val DIALOG_TAG_ASK_CONFIRM_WECHAT_CONTRACT_PROTOCOL =
            "AskConfirmWechatContractProtocolDialog"
        private const val DIALOG_TAG_ALREADY_PURCHASE_PLAY_IAB_LICENSE =
            "AlreadyPurchasedPlayIabLicenseDialogFragment"
        private const val DIALOG_TAG_ASK_LOGIN_FOR_CONFIRM_PRO_PURCHASE =
            "AskToLoginForConfirmProPurchaseDialogFragment"
        private const val DIALOG_TAG_QUERY_LICENSE = "query_license_dialog"
        private const val DIALOG_TAG_QUERYING_PAY_RESULT = "dialog_querying_pay_result"
        private const val DIALOG_TAG_CONFIRM_ORDER = "dialog_tag_confirm_order"
        private const val DIALOG_TAG_LOADING_WECHAT_PAY = "loading_wechat_pay"
        private const val DIALOG_TAG_CREATE_ORDER = "dialog_tag_create_order"
        private const val DIALOG_TAG_CANCEL_CONTRACT_PAY = "dialog_tag_cancel_contract_pay"
        private const val DIALOG_TAG_CONTRACT_NOT_PAY = "dialog_tag_contract_not_pay"

        /**
         * Login started on a VERIFY_EMAIL purchase status; a RESULT_OK return retries
         * purchaseLicense in onActivityResult.
         */
        private const val REQUEST_CODE_LOGIN_EMAIL_ACCOUNT = 1

        /**
         * Login to confirm a purchased pro license.
         */
        private const val REQUEST_CODE_LOGIN_FOR_CONFIRM_PURCHASED_LICENSE = 3

        /**
         * Start ProUpgradeActivity.
         */
        fun start(context: Context) {
            // No medium is set, so initData sends no UpgradeView2 analytics event for this entry.
            val intent = Intent(context, ProUpgradeActivity::class.java)
            intent.putExtra(INTENT_KEY_START_PURPOSE, INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO)
            context.startActivity(intent)
        }

        /**
         * Start ProUpgradeActivity to execute confirm order.
         */
        fun startToConfirmOrderAfterLogin(fromActivity: Activity) {
            // With this purpose initData calls confirmOrderAfterLogin instead of loading offers.
            val intent = Intent(fromActivity, ProUpgradeActivity::class.java)
            intent.putExtra(INTENT_KEY_START_PURPOSE, INTENT_VALUE_START_PURPOSE_CONFIRM_ORDER_AFTER_LOGIN)
            fromActivity.startActivity(intent)
        }

        /**
         * Start ProUpgradeActivity to upgrade to Pro for downgrade case.
         */
        fun startToUpgradeToProForDowngrade(fromActivity: Activity, downgradeType: Int) {
            val intent = Intent(fromActivity, ProUpgradeActivity::class.java)
            intent.putExtra(INTENT_KEY_START_PURPOSE, INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO)
            // This medium makes initData send the event UpgradeView2_LU_DowngradeDirect.
            intent.putExtra(INTENT_KEY_MEDIUM, "DowngradeDirect")
            // initView treats any value other than -1 as a downgrade, so passing -1 here counts as
            // a normal start because it equals the absent default.
            intent.putExtra(INTENT_KEY_DOWNGRADE_TYPE, downgradeType)
            fromActivity.startActivity(intent)
        }
    }

    /**
     * Inflated on first access, which getBindingView triggers; every other view reference goes
     * through this same instance.
     */
    private val mBinding by lazy { ActivityProUpgradeBinding.inflate(layoutInflater) }

    // ProUpgradeViewModel takes the hosting activity in its constructor.
    private val mViewModel by viewModels<ProUpgradeViewModel> {
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Finds by reflection a public constructor taking FragmentActivity; a ViewModel
                // class without one makes getConstructor throw NoSuchMethodException the first
                // time mViewModel is read.
                return modelClass.getConstructor(FragmentActivity::class.java)
                    .newInstance(this@ProUpgradeActivity)
            }
        }
    }

    /**
     * Where the Pro upgrade startup comes from.
     */
    private var mMedium: String? = null

    /**
     * Pro feature the user clicked from.
     * Used for analytics.
     */
    private var mProFeatureFrom: ProFeature? = null

    /**
     * Set from INTENT_KEY_START_PURPOSE in initView; -1 means the extra was absent and initData
     * rejects it.
     */
    private var mStartPurpose = -1

    /**
     * Show the exit promotion dialog on leaving if true.
     */
    private var mCanFreeTrail = true

    /**
     * Whether the activity is started for a downgrade case.
     * Used for analytics.
     */
    private var mIsDowngrade = false

    override fun getBindingView(): View {
        return mBinding.root
    }

    override fun initView() {
        // Intent extra data.
        intent?.also {
            mMedium = it.getStringExtra(INTENT_KEY_MEDIUM)
            // The cast turns an absent extra into null; an extra of another Serializable type
            // would throw ClassCastException.
            mProFeatureFrom = it.getSerializableExtra(INTENT_KEY_PRO_FEATURE) as ProFeature?
            mStartPurpose = it.getIntExtra(INTENT_KEY_START_PURPOSE, -1)
            // Only whether a downgrade type was given is kept, not the value; handlePaymentStatus
            // uses the flag for the repurchase event.
            mIsDowngrade = it.getIntExtra(INTENT_KEY_DOWNGRADE_TYPE, -1) != -1
        }

        // Set status bar color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets the layout extend under the status bar, and
        // the flag added above is what lets statusBarColor take effect.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = ContextCompat.getColor(this, R.color.black_status_bar)

        // Handle toolbar navigation close.
        mBinding.tbProUpgradeBar.apply {
            // Show the close icon on the first start, or the back arrow otherwise.
            val resId =
                if (GlobalConfigController.isStartProUpgradeFirstly) R.drawable.ic_vector_close else R.drawable.ic_vector_back
            // Read before isStartProUpgradeFirstly is cleared at the end of initView, so the first
            // opening after the flag is set shows the close icon and later openings show the back
            // arrow.
            setNavigationIcon(resId)
            // Same exit rule as onBackPressed: finish directly when mCanFreeTrail is false,
            // otherwise show the exit promotion dialog, whose confirm button finishes.
            setNavigationOnClickListener {
                if (!mCanFreeTrail) {
                    finish()
                } else {
                    showExitPromoteDialog()
                }
            }
        }

        mBinding.tvProUpgradeSubtitle.gradientColors = (
            intArrayOf(
                ContextCompat.getColor(this, R.color.yellow_subtitle_dark),
                ContextCompat.getColor(this, R.color.yellow_subtitle_middle),
                ContextCompat.getColor(this, R.color.yellow_subtitle_light)
            )
        )


        // Horizontal gradient that starts and ends on the same color, with a different color in
        // the middle.
        mBinding.iProUpgradeLimitedTime.tvLimitedTimeTitle.apply {
            isHorizontalGradient = true
            gradientColors = (
                intArrayOf(
                    ContextCompat.getColor(this@ProUpgradeActivity, R.color.yellow_bright),
                    ContextCompat.getColor(this@ProUpgradeActivity, R.color.brown_bright),
                    ContextCompat.getColor(this@ProUpgradeActivity, R.color.yellow_bright)
                )
            )
        }

        // Pay button: execute purchase action.
        mBinding.tvProUpgradePay.setOnClickListener {
            // Which purchase call runs depends on whether the WeChat contract controls are active;
            // see handlePayWithCategory.
            handlePayWithCategory()
        }

        // Already started the first time.
        GlobalConfigController.isStartProUpgradeFirstly = false
    }

    override fun initData() {
        // One loading path runs per start purpose; only the upgrade path also checks for an
        // unconfirmed purchase.
        when (mStartPurpose) {
            INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO -> {
                mViewModel.loadInfoOfUpgradeToPro()
                // Check if the user has purchased an unconfirmed license.
                mViewModel.checkUnconfirmedPurchase()
            }
            INTENT_VALUE_START_PURPOSE_GET_TRIAL_LICENSE -> {
                mViewModel.loadInfoOfGetTrialLicense()
            }
            INTENT_VALUE_START_PURPOSE_CONFIRM_ORDER_AFTER_LOGIN -> {
                mViewModel.confirmOrderAfterLogin()
            }
            else -> throw IllegalStateException("Do not start this activity directly, use startTo... method instead!")
        }

        // Log analytics event.
        if (mStartPurpose == INTENT_VALUE_START_PURPOSE_UPGRADE_TO_PRO && !TextUtils.isEmpty(mMedium)) {
            // The event name is UpgradeView2_LU_ plus the medium; the pro_feature_from parameter
            // is attached only when a ProFeature extra was present, otherwise null parameters are
            // sent.
            EasyTracker.getInstance().sendEvent(
                "UpgradeView2_LU_" + mMedium, if (mProFeatureFrom != null) {
                    EasyTracker.EventParamBuilder()
                        .add("pro_feature_from", mProFeatureFrom!!.name).build()
                } else {
                    null
                }
            )
        }
        // disableCountDown only zeroes the countdown block when it is already visible; a hidden
        // block is left alone.
        disableCountDown()
        mViewModel.apply {
            // Init view.
            showGetTrialSubTitle.observe(this@ProUpgradeActivity) {
                when (it) {
                    is ProUpgradeViewModel.TrialLicenseUiStatus.ShowGetTrialSubTitle -> {
                    }
                    is ProUpgradeViewModel.TrialLicenseUiStatus.ShowGetTrialLicenseUi -> {
                    }
                }
            }

            show3rdPartyPayMethods.observe(this@ProUpgradeActivity) {
                // Shows or hides the whole payment-method list according to the view model's flag.
                mBinding.rvProUpgradePayment.visibility = if (it) View.VISIBLE else View.GONE
            }

            canBuyFreeTrailLeftTime.observe(this@ProUpgradeActivity) {
                // Values at or below 0 go to disableCountDown, and only then is mCanFreeTrail
                // re-evaluated, which changes what back and the toolbar navigation do.
                setLeftTime(it)
                if (it <= 0) {
                    mCanFreeTrail = mViewModel.doesUserCanFreeTrail()
                }
            }

            // Reload Pro sku product items.
            productSkuData.observe(this@ProUpgradeActivity) { thinkSkuData ->
                mViewModel.startCountDown(
                    if (mViewModel.doesUserCanFreeTrail()) {
                        // Users who can take the free trial get their remaining time from the view
                        // model.
                        mViewModel.getCanBuyFreeTrailLeftTime_2()
                    } else {
                        // Otherwise the countdown ends 24 hours (24 * 60 * 60 * 1000 = 86,400,000
                        // ms) after GlobalConfigController.startUseTime; a start 10 hours ago
                        // gives 50,400,000, and a start more than a day ago gives a negative
                        // value.
                        GlobalConfigController.startUseTime + 24 * 60 * 60 * 1000 - System.currentTimeMillis()
                    }
                )
                // Each emission builds the option grid with a new adapter, while initPaymentList
                // returns early once its adapter exists, so the payment list is built only on the
                // first emission.
                initOptionList(thinkSkuData)
                this@ProUpgradeActivity.initPaymentList()
                // The pay area appears and the loading indicator is hidden only once SKU data
                // arrives; the showLoading(true) call at the end of initData covers the wait.
                mBinding.clProUpgradePayContainer.visibility = View.VISIBLE
                showLoading(false)
            }

            // Purchase status changed.
            purchaseStatus.observe(this@ProUpgradeActivity) { handlePurchaseStatus(it) }

            // Log the current Pro license type.
            licenseType.observe(this@ProUpgradeActivity) {
                gDebug.d("==> showLicenseTypeUi, licenseType: ${mViewModel.licenseType}")
            }

            // Confirm order process.
            confirmOrderStatus.observe(this@ProUpgradeActivity) { handleConfirmOrderStatus(it) }

            // Query ThinkLicense result.
            queryThinkLicenseStatus.observe(this@ProUpgradeActivity) {
                handleQueryThinkLicenseStatus(it)
            }

            // Query pay result process.
            queryPayResultStatus.observe(this@ProUpgradeActivity) { handleQueryPayResultStatus(it) }

            // Create order process.
            createOrderStatus.observe(this@ProUpgradeActivity) { handleCreateOrderStatus(it) }

            // Payment result.
            paymentStatus.observe(this@ProUpgradeActivity) { handlePaymentStatus(it) }

            // Loading WeChat
            loadingWeChatPayStatus.observe(this@ProUpgradeActivity) { handleLoadingWeChatPayStatus(it) }

            // Cancel WeChat contract pay process.
            cancelWeChatContractPayStatus.observe(this@ProUpgradeActivity) { status ->
                handleCancelWeChatContractPayStatus(status)
            }
        }

        // The productSkuData observer is the only place that hides this indicator again.
        showLoading(true)
    }

    override fun applyToolbar(): Toolbar? {
        return mBinding.tbProUpgradeBar
    }

    /**
     * Both conditions are needed, because showWeChatContractView hides the container when another
     * payment method or a SKU without a billing period is selected, even with the remote switch
     * on.
     */
    private val isWeChatContractEnabled: Boolean
        get() =
            // Enable it by remote config AND UI displays its related views.
            RemoteConfigController.isEnableWechatContractPay() && mBinding.llProUpgradeContractContainer.visibility == View.VISIBLE

    /**
     * With contract pay active and the agreement box checked, purchase goes straight to
     * purchaseWechatContract. With the box unchecked, a SKU with a billing period first opens the
     * protocol dialog, whose continue button makes that same call, and a SKU without one buys
     * through purchaseLicense. Without contract pay, purchaseLicense is always used.
     */
    private fun handlePayWithCategory() {
        if (isWeChatContractEnabled) {
            if (mBinding.cbProUpgradeContractChecked.isChecked) {
                mViewModel.purchaseWechatContract()
            } else {
                val sku: ThinkSku? = mViewModel.selectedProductSku
                if (sku == null) {
                    // Nothing is selected yet, for example before options have loaded, so the tap
                    // is only logged and does nothing.
                    gDebug.e("selected sku == null")
                } else {
                    if (sku.billingPeriod == null) {
                        mViewModel.purchaseLicense()
                    } else {
                        val periodType = sku.billingPeriod.billingPeriodCycleType
                        // Passes the cycle type, the period count and the price so the dialog can
                        // word the renewal terms, e.g. MONTH, 3 and 9.9.
                        showAskConfirmWechatContractProtocol(
                            periodType,
                            sku.billingPeriod.periodValue,
                            sku.priceInfo.priceValue
                        )
                    }
                }
            }
        } else {
            mViewModel.purchaseLicense()
        }
    }

    private fun showAskConfirmWechatContractProtocol(
        billingPeriodCycleType: BillingPeriod.BillingPeriodCycleType,
        billingPeriodValue: Int,
        priceValue: Double
    ) {
        // The values travel as fragment arguments through newInstance, so they survive the dialog
        // being recreated.
        AskConfirmWechatContractProtocolDialog.newInstance(
            billingPeriodCycleType,
            billingPeriodValue,
            priceValue
        )
            .showSafely(this, DIALOG_TAG_ASK_CONFIRM_WECHAT_CONTRACT_PROTOCOL)
    }

    /**
     * Called by AskToLoginForConfirmProPurchaseDialogFragment; the login result comes back through
     * onActivityResult, which calls confirmOrderAfterLogin on RESULT_OK.
     */
    fun onLoginForConfirmProPurchaseButtonClicked() {
        val intent = Intent(this, CompositeLoginActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_LOGIN_FOR_CONFIRM_PURCHASED_LICENSE)
    }

    /**
     * Called from the retry button of ConfirmOrderFailedDialogFragment.
     */
    fun onRetryConfirmOrderButtonClicked() {
        mViewModel.retryConfirmOrder()
    }

    /**
     * Each login request code retries the step that needed login. Any result other than RESULT_OK
     * leaves the screen as it is, and unknown codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_LOGIN_EMAIL_ACCOUNT -> {
                if (resultCode == Activity.RESULT_OK) {
                    mViewModel.purchaseLicense()
                }
            }
            REQUEST_CODE_LOGIN_FOR_CONFIRM_PURCHASED_LICENSE -> {
                if (resultCode == Activity.RESULT_OK) {
                    mViewModel.confirmOrderAfterLogin()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun release() {}

    /**
     * mCanFreeTrail starts true and is recomputed only when the countdown reaches zero, so until
     * then back always goes through the exit dialog.
     */
    override fun onBackPressed() {
        if (!mCanFreeTrail) {
            finish()
        } else {
            showExitPromoteDialog()
        }
    }

    /**
     * Get the special WeChat contract policy text.
     */
    private val weChatContractPolicyText: SpannableString
        get() {
            // The policy string is inserted into the tips through a format argument and then
            // located with indexOf, so the three spans cover the inserted text; indexOf finds the
            // first occurrence only.
            val weChatContractPolicy = getString(R.string.wechat_contract_policy)
            val weChatContractPayTips =
                getString(R.string.fill_wechat_contract_pay_tips, weChatContractPolicy)
            val result = SpannableString(
                weChatContractPayTips
            )
            val start = result.indexOf(weChatContractPolicy)
            val end = start + weChatContractPolicy.length
            result.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this,
                        R.color.green_dark
                    )
                ), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            result.setSpan(
                UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The span reacts to taps only because showWeChatContractView sets LinkMovementMethod
            // on the TextView; a tap opens the contract policy page in WebActivity.
            result.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebActivity.start(
                        this@ProUpgradeActivity,
                        "https://policy.example/wechat-contract-policy"
                    )
                }
            }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            return result
        }

    /**
     * Show WeChat contract UI if available.
     */
    private fun showWeChatContractView(isContractItem: Boolean) {
        // Visible only when all three hold: remote contract pay is on, WeChat pay is selected, and
        // the selected SKU has a billing period. For example, choosing AliPay hides it even for a
        // periodic SKU. The policy text and movement method are set again each time it turns
        // visible.
        mBinding.llProUpgradeContractContainer.visibility =
            if (RemoteConfigController.isEnableWechatContractPay() && mViewModel.isWeChatPaySelected && isContractItem) {
                mBinding.tvProUpgradeContractPolicy.text = weChatContractPolicyText
                mBinding.tvProUpgradeContractPolicy.movementMethod =
                    LinkMovementMethod.getInstance()
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    //------------------------------------------------------------------------------------------------
    // Helper functions
    //------------------------------------------------------------------------------------------------
    private fun initOptionList(data: ThinkSkuData) {
        // recommendSkuIndex chooses the option selected once the adapter is attached.
        val recommendedIndex = data.recommendSkuIndex
        val itemList: MutableList<ProUpgradeOptionAdapter.AdapterItem> = ArrayList()
        for (thinkSku in data.skuList) {
            val item = ProUpgradeOptionAdapter.AdapterItem(thinkSku)
            itemList.add(item)
        }
        mBinding.rvProUpgradeOption.apply {
            // Columns are capped at 3, so 5 SKUs give 3 columns and 2 SKUs give 2. At least one
            // SKU is needed, because GridLayoutManager requires a span count of 1 or more.
            val spanCount = if (itemList.size > 3) 3 else itemList.size
            layoutManager = GridLayoutManager(this@ProUpgradeActivity, spanCount)
            // Decorations stay on the RecyclerView across calls, so this check stops repeated data
            // emissions from adding a second set of dividers; the decoration is always built with
            // 3, whatever the actual span count.
            if (itemDecorationCount == 0) {
                val dividerHorizontalSpacing =
                    ScreenUtils.getPxFromDp(resources, 16f).toInt()
                addItemDecoration(
                    ProGridDividerItemDecoration(
                        0,
                        dividerHorizontalSpacing,
                        3
                    )
                )
            }

            // Options do not need item change animation, or it looks blinking.
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            // Each call attaches a new adapter; updateOptionList instead keeps the existing one
            // and swaps its items.
            val adapter = ProUpgradeOptionAdapter(itemList,
                object : ProUpgradeOptionAdapter.ProUpgradeOptionCallback {
                    override fun onSelectItem(item: ProUpgradeOptionAdapter.AdapterItem) {
                        // Price and discount are updated first, then the contract area is updated
                        // for this SKU.
                        updateSelectedProductPrice(item)
                        val isContractItem = item.thinkSku.billingPeriod != null
                        showWeChatContractView(isContractItem)
                        // Skips the layout animation for the very first selection; the assignment
                        // comes last so that this check still sees the previous SKU.
                        if (mViewModel.selectedProductSku != null) {
                            TransitionManager.beginDelayedTransition(mBinding.llProUpgradeBottomContainer)
                        }
                        mViewModel.selectedProductSku = item.thinkSku
                    }
                })
            // Taps pass their position to the adapter's selection call, the same call used below
            // for the recommended index.
            adapter.setOnItemClickListener { _, _, position ->
                adapter.updateSelectedItem(
                    position
                )
            }
            this.adapter = adapter
            (mBinding.rvProUpgradeOption.adapter as ProUpgradeOptionAdapter).updateSelectedItem(
                recommendedIndex
            )
        }
    }

    private fun initPaymentList() {
        mBinding.rvProUpgradePayment.apply {
            // Built once: later productSkuData emissions return here without touching the list or
            // its selection.
            if (adapter != null) {
                return
            }
            layoutManager = LinearLayoutManager(this@ProUpgradeActivity, RecyclerView.VERTICAL, false)

            // Payment options do not need item change animation, or it looks blinking.
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            if (itemDecorationCount == 0) {
                // Add dividers.
                val verticalSpacing = ScreenUtils.getPxFromDp(resources, 20f).toInt()
                addItemDecoration(ColorDividerItemDecoration(verticalSpacing, 0))
            }
            val itemList = mViewModel.initPaymentList()
            // Stays 0 when no option matches selectedPaymentId; if several match, the last one
            // wins.
            var defaultIndex = 0
            val adapter = ProUpgradePaymentAdapter(mViewModel.initPaymentList())
            // Only a tap for which updateSelectedItem returns true updates the view model and the
            // dependent views.
            adapter.setOnItemClickListener { a, _, position ->
                val result = (a as ProUpgradePaymentAdapter).updateSelectedItem(position)
                if (result) {
                    // let view model know the selection
                    mViewModel.isWeChatPaySelected =
                        (a.getItem(position) as ProUpgradePaymentAdapter.AdapterItem).paymentId == "WE_CHAT_PAY"
                    mViewModel.inhouseProPayMethod =
                        if (mViewModel.isWeChatPaySelected) ProUpgradeViewModel.InhouseProPayMethod.WeChatPay else ProUpgradeViewModel.InhouseProPayMethod.AliPay

                    // update the license option list
                    val latestSkuData = mViewModel.currentSkuData
                    // Rebuilds the options from the view model's currentSkuData while keeping the
                    // existing adapter; this is skipped when that data is null.
                    if (latestSkuData != null) {
                        updateOptionList(latestSkuData)
                    }
                    // update the wechat contract
                    val adapter = (mBinding.rvProUpgradeOption.adapter as ProUpgradeOptionAdapter)
                    // Rechecks the contract area for the new payment method, using whether the
                    // selected option has a billing period.
                    showWeChatContractView(adapter.isSelectedItemContract)
                    TransitionManager.beginDelayedTransition(mBinding.llProUpgradeBottomContainer)
                }
            }
            this.adapter = adapter
            // isWeChatPaySelected is set only for a matching entry; if nothing matches it keeps
            // its earlier value while row 0 is selected.
            for ((index, paymentOption) in itemList.withIndex()) {
                if (paymentOption.paymentId == mViewModel.selectedPaymentId) {
                    mViewModel.isWeChatPaySelected =
                        paymentOption.paymentId == "WE_CHAT_PAY"
                    defaultIndex = index
                }
            }
            (mBinding.rvProUpgradePayment.adapter as ProUpgradePaymentAdapter).updateSelectedItem(
                defaultIndex
            )
        }
    }

    /**
     * Requires that initOptionList has already attached a ProUpgradeOptionAdapter, otherwise
     * casting the null adapter throws. Items are replaced in place with setNewInstance and the
     * recommended index is selected again. The span count is recomputed the same way, so 4 SKUs
     * give 3 columns.
     */
    private fun updateOptionList(data: ThinkSkuData) {
        val recommendedIndex = data.recommendSkuIndex
        val itemList = ArrayList<ProUpgradeOptionAdapter.AdapterItem>()
        for (thinkSku in data.skuList) {
            val item = ProUpgradeOptionAdapter.AdapterItem(thinkSku)
            itemList.add(item)
        }
        mBinding.rvProUpgradeOption.apply {
            val spanCount = if (itemList.size > 3) 3 else itemList.size
            layoutManager = GridLayoutManager(this@ProUpgradeActivity, spanCount)
            val adapter =
                (mBinding.rvProUpgradeOption.adapter as ProUpgradeOptionAdapter)
            adapter.setNewInstance(itemList)
            adapter.updateSelectedItem(recommendedIndex, true)
        }
    }

    /**
     * The positive button finishes the activity; the negative button only dismisses, so the user
     * stays on the screen.
     */
    private fun showExitPromoteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.try_it_free)
            .setMessage(R.string.free_trial_and_cancel_anytime)
            .setPositiveButton(R.string.confirm) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                finish()
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .create().show()
    }

    /**
     * Not cancelable, so the only way out is the confirm button, which shows a long toast and then
     * finishes the activity.
     */
    private fun showGPBillingUnavailableDialog() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.dialog_title_gp_billing_unavailable)
            .setMessage(R.string.dialog_content_gp_billing_unavailable)
            .setPositiveButton(R.string.confirm) { dialog, _ ->
                Toast.makeText(
                    this, getString(R.string.common_google_play_services_unsupported_text),
                    Toast.LENGTH_LONG
                ).show()
                dialog.dismiss()
                finish()
            }.create()
            .show()
    }

    private fun showLoading(isShow: Boolean) {
        mBinding.pbProUpgradeLoading.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Positive values make the block visible and show the time that RecoveryFileUtils.formatTime
     * splits into hours, minutes and seconds; zero or negative values go to disableCountDown.
     */
    private fun setLeftTime(leftTime: Long) {
        if (leftTime <= 0) {
            disableCountDown()
            return
        }
        mBinding.iProUpgradeLimitedTime.apply {
            root.visibility = View.VISIBLE
            val formatTime = RecoveryFileUtils.formatTime(leftTime)
            tvLimitedTimeHour.text = formatTime.hours
            tvLimitedTimeMinute.text = formatTime.minutes
            tvLimitedTimeSecond.text = formatTime.seconds
        }
    }

    /**
     * Acts only on a block that is already visible: it stays visible and reads 00:00:00, while a
     * hidden block stays hidden.
     */
    private fun disableCountDown() {
        if (mBinding.iProUpgradeLimitedTime.root.visibility != View.VISIBLE) {
            return
        }
        mBinding.iProUpgradeLimitedTime.apply {
            root.visibility = View.VISIBLE
            tvLimitedTimeHour.text = "00"
            tvLimitedTimeMinute.text = "00"
            tvLimitedTimeSecond.text = "00"
        }
    }

    /**
     * Update the total payment amount and discount for a Sku.
     */
    private fun updateSelectedProductPrice(item: ProUpgradeOptionAdapter.AdapterItem) {
        // Total.
        mBinding.tvProUpgradeTotalPayment.text = getTotalPaymentPriceSpanText(
            item.thinkSku.priceInfo.currencyCode,
            item.thinkSku.priceInfo.priceValue
        )

        // Discount.
        val originalPrice = CommonUtils.getOriginalPrice(
            item.thinkSku.priceInfo.priceValue, item.thinkSku.discountPercent
        )
        // The discount is the original price from CommonUtils minus the price, and it is shown
        // only above 0.001 so that floating-point leftovers count as no discount; an original of
        // 19.99 with a price of 9.99 gives about 10.0 and shows the label.
        val discount = originalPrice - item.thinkSku.priceInfo.priceValue
        if (discount > 0.001) {
            mBinding.tvProUpgradeDiscount.visibility = View.VISIBLE
            mBinding.tvProUpgradeDiscount.text = getString(
                R.string.fill_discount,
                CommonUtils.getPriceText(item.thinkSku.priceInfo.currencyCode, discount)
            )
        } else {
            mBinding.tvProUpgradeDiscount.visibility = View.GONE
        }
    }

    /**
     * Build a SpannableString for a Sku total payment amount.
     */
    private fun getTotalPaymentPriceSpanText(
        currencyCode: String,
        priceValue: Double
    ): SpannableString {
        // The two parts of the pair are joined for display. The color span covers the whole joined
        // text, while the 10sp size span covers only the characters of the first part.
        val priceTextInfo = CommonUtils.getPriceTextInfo(currencyCode, priceValue)
        val priceText = priceTextInfo.first + priceTextInfo.second
        val paymentAmountText = getString(R.string.fill_total_payment, priceText)
        val builder = SpannableString(paymentAmountText)
        // indexOf finds the first occurrence of the price in the formatted sentence, and both
        // spans start there.
        val start = builder.indexOf(priceText)
        val end = start + priceText.length
        val foregroundColorSpan =
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.yellow_bright))
        val absoluteSizeSpan = AbsoluteSizeSpan(
            ScreenUtils.getPxFromSp(
                resources,
                10f
            ).toInt()
        )
        builder.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            absoluteSizeSpan, start, start + priceTextInfo.first.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return builder
    }

    /**
     * Null statuses and statuses not listed here fall into the else branch and are ignored.
     */
    private fun handlePurchaseStatus(status: ProUpgradeViewModel.PurchaseStatus?) {
        when (status) {
            ProUpgradeViewModel.PurchaseStatus.PLAY_SERVICE_UNAVAILABLE -> {
                showGPBillingUnavailableDialog()
            }
            ProUpgradeViewModel.PurchaseStatus.BILLING_SERVICE_UNAVAILABLE -> {
                showGPBillingUnavailableDialog()
            }
            ProUpgradeViewModel.PurchaseStatus.LOGIN_REQUIREMENT -> {
                // Looks for an existing dialog under the tag first, so repeated LOGIN_REQUIREMENT
                // emissions show only one.
                val fragment =
                    supportFragmentManager.findFragmentByTag(DIALOG_TAG_ASK_LOGIN_FOR_CONFIRM_PRO_PURCHASE) as DialogFragment?
                if (fragment != null) {
                    return
                }
                AskToLoginForConfirmProPurchaseDialogFragment.newInstance()
                    .showSafely(
                        this,
                        DIALOG_TAG_ASK_LOGIN_FOR_CONFIRM_PRO_PURCHASE
                    )
            }
            ProUpgradeViewModel.PurchaseStatus.VERIFY_EMAIL -> {
                // Opens login with REQUEST_CODE_LOGIN_EMAIL_ACCOUNT; onActivityResult retries
                // purchaseLicense when login succeeds.
                ToastUtils.showToast(R.string.verify_email_first)
                CompositeLoginActivity.startLoginForResultToUpgradeToPro(
                    this,
                    REQUEST_CODE_LOGIN_EMAIL_ACCOUNT
                )
            }
            ProUpgradeViewModel.PurchaseStatus.ALREADY_PURCHASED_IAB_LICENSE -> {
                // Passing null leaves the dialog without arguments, unlike the confirm-order path,
                // which passes the ConfirmResult.
                PlayIabLicenseHasPurchasedDialogFragment.newInstance(null).showSafely(
                    this,
                    DIALOG_TAG_ALREADY_PURCHASE_PLAY_IAB_LICENSE
                )
            }
            ProUpgradeViewModel.PurchaseStatus.PURCHASE_PRO_KEY -> {
                // Opens the market page of the package named here through MarketHost.
                MarketHost.goToMarket(this, "com.welvelix.galleryvault.key", true)
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Start shows a progress dialog created for the task id; Failure and Success both dismiss it
     * by DIALOG_TAG_CONFIRM_ORDER.
     */
    private fun handleConfirmOrderStatus(status: ProUpgradeViewModel.ConfirmOrderStatus?) {
        if (status is ProUpgradeViewModel.ConfirmOrderStatus.Start) {
            ProgressDialogFragment.Builder(this)
                .setMessage(R.string.please_wait)
                .create(status.taskId)
                .showSafely(this, DIALOG_TAG_CONFIRM_ORDER)
        } else if (status is ProUpgradeViewModel.ConfirmOrderStatus.Failure) {
            UiUtils.dismissDialogFragment(this, DIALOG_TAG_CONFIRM_ORDER)

            // When a retry is suggested, show a dialog for the error; otherwise show the
            // subscription expired dialog or a toast.
            if (status.confirmResult.shouldRetry) {
                // With shouldRetry, 400907 gives the already-purchased dialog, 400908 the expiry
                // dialog, and any other code, e.g. 500, the confirm-failed dialog with retry and
                // contact buttons. Without shouldRetry, 400908 still gives the expiry dialog and
                // any other code a toast ending in the code in brackets, e.g. [500].
                when (status.confirmResult.errorCode) {
                    // Already purchased IAB license.
                    400907 -> {
                        // The error code, email and Google-auth flag of the ConfirmResult go into
                        // the dialog's arguments.
                        PlayIabLicenseHasPurchasedDialogFragment.newInstance(status.confirmResult)
                            .showSafely(this, DIALOG_TAG_ALREADY_PURCHASE_PLAY_IAB_LICENSE)
                    }
                    // Subscription expired.
                    400908 -> {
                        SubscriptionExpiredDialogFragment.newInstance(status.confirmResult.errorCode)
                            .showSafely(
                                this,
                                "SubscriptionExpireDialogFragment"
                            )
                    }
                    else -> {
                        ConfirmOrderFailedDialogFragment.newInstance(status.confirmResult.errorCode)
                            .showSafely(this, "ConfirmOrderFailedDialogFragment")
                    }
                }
            } else {
                if (status.confirmResult.errorCode == 400908) {
                    SubscriptionExpiredDialogFragment.newInstance(status.confirmResult.errorCode)
                        .showSafely(this, "SubscriptionExpireDialogFragment")
                } else {
                    ToastUtils.showToast(
                        getString(
                            R.string.confirm_payment_failed
                        ) + "[" + status.confirmResult.errorCode + "]"
                    )
                }
            }
        } else if (status is ProUpgradeViewModel.ConfirmOrderStatus.Success) {
            UiUtils.dismissDialogFragment(this, DIALOG_TAG_CONFIRM_ORDER)
        } else {
            // do nothing
        }
    }

    /**
     * Start shows a progress dialog; Success and Failure both dismiss it by
     * DIALOG_TAG_QUERY_LICENSE before reporting.
     */
    private fun handleQueryThinkLicenseStatus(status: ProUpgradeViewModel.QueryThinkLicenseStatus) {
        when (status) {
            is ProUpgradeViewModel.QueryThinkLicenseStatus.Start -> {
                ProgressDialogFragment.Builder(this)
                    .setMessage(R.string.please_wait)
                    .create(status.taskId)
                    .showSafely(this, DIALOG_TAG_QUERY_LICENSE)
            }
            is ProUpgradeViewModel.QueryThinkLicenseStatus.Success -> {
                UiUtils.dismissDialogFragment(this, DIALOG_TAG_QUERY_LICENSE)
                if (LicenseType.isProLicenseType(status.thinkLicenseInfo.licenseType)) {
                    // User has a Pro license now, only show the confirmation toast
                    // when the previous license was not Pro.
                    if (!LicenseType.isProLicenseType(status.preThinkLicenseInfo?.licenseType)) {
                        // Finishes only on a change from non-Pro to Pro; Pro both before and after
                        // only closes the progress dialog.
                        ToastUtils.showToast(R.string.msg_upgrade_successfully)
                        finish()
                    }
                } else {
                    // A non-Pro result shows the free-license message and leaves the screen open.
                    ToastUtils.showToast(R.string.restore_license_free_license)
                }
            }
            is ProUpgradeViewModel.QueryThinkLicenseStatus.Failure -> {
                UiUtils.dismissDialogFragment(this, DIALOG_TAG_QUERY_LICENSE)
                ToastUtils.showToast(R.string.msg_network_error)
            }
        }
    }

    /**
     * Complete and Failure both only dismiss the progress dialog; ContractNotPay opens the
     * not-paid dialog, which offers cancellation only on timeout.
     */
    private fun handleQueryPayResultStatus(status: ProUpgradeViewModel.QueryPayResultStatus) {
        if (status is ProUpgradeViewModel.QueryPayResultStatus.Start) {
            ProgressDialogFragment.Builder(this)
                .setMessage(R.string.please_wait)
                .create(status.taskId)
                .showSafely(this, DIALOG_TAG_QUERYING_PAY_RESULT)
        } else if (status is ProUpgradeViewModel.QueryPayResultStatus.Complete) {
            UiUtils.dismissDialogFragment(this, DIALOG_TAG_QUERYING_PAY_RESULT)
        } else if (status is ProUpgradeViewModel.QueryPayResultStatus.Failure) {
            UiUtils.dismissDialogFragment(this, DIALOG_TAG_QUERYING_PAY_RESULT)
        } else if (status is ProUpgradeViewModel.QueryPayResultStatus.ContractNotPay) {
            WeChatContractNotPayDialog.newInstance(status.isTimeout, status.orderId).showSafely(
                this, DIALOG_TAG_CONTRACT_NOT_PAY
            )
        }
    }

    private fun handleCreateOrderStatus(status: ProUpgradeViewModel.CreateOrderStatus) {
        if (status is ProUpgradeViewModel.CreateOrderStatus.Start) {
            ProgressDialogFragment.Builder(this)
                .setMessage(R.string.please_wait)
                .create(status.taskId)
                .showSafely(this, DIALOG_TAG_CREATE_ORDER)
        } else if (status is ProUpgradeViewModel.CreateOrderStatus.Complete) {
            UiUtils.dismissDialogFragment(this, DIALOG_TAG_CREATE_ORDER)
            // Success needs nothing further; only a failure is reported.
            if (!status.isSuccess) {
                // Creating the order failed.
                ToastUtils.showToast(R.string.msg_network_error)
            }
        }
    }

    private fun handlePaymentStatus(status: ProUpgradeViewModel.PaymentStatus) {
        if (status is ProUpgradeViewModel.PaymentStatus.Success) {
            ToastUtils.showToast(R.string.pay_succeeded)

            // Log analytics event.
            if (mIsDowngrade) {
                // Sent only when the start Intent carried a downgrade type other than -1.
                EasyTracker.getInstance().sendEvent("license_downgrade_repurchased", null)
            }
        } else if (status is ProUpgradeViewModel.PaymentStatus.Failure) {
            ToastUtils.showToast(status.message)
        } else {
            // do nothing
        }
    }

    private fun handleLoadingWeChatPayStatus(status: ProUpgradeViewModel.LoadingWeChatPayStatus) {
        if (status is ProUpgradeViewModel.LoadingWeChatPayStatus.Start) {
            ProgressDialogFragment.Builder(this)
                .setMessage(R.string.loading_wechat)
                .create(status.taskId)
                .showSafely(this, DIALOG_TAG_LOADING_WECHAT_PAY)
        } else if (status is ProUpgradeViewModel.LoadingWeChatPayStatus.Success) {
            // launchWhenResumed holds the block until the activity is resumed and is tied to
            // lifecycleScope. The one-second delay keeps the loading dialog up briefly before it
            // is dismissed and the external app is launched.
            lifecycleScope.launchWhenResumed {
                delay(1000)
                UiUtils.dismissDialogFragment(this@ProUpgradeActivity, DIALOG_TAG_LOADING_WECHAT_PAY)
                val intent = Intent()
                // An explicit component with ACTION_MAIN and CATEGORY_LAUNCHER starts that app's
                // launcher activity as if it were opened from the home screen; NEW_TASK gives it
                // its own task.
                val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                intent.action = Intent.ACTION_MAIN
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.component = cmp
                startActivity(intent)
            }
        } else if (status is ProUpgradeViewModel.LoadingWeChatPayStatus.Failure) {
            UiUtils.dismissDialogFragment(this, DIALOG_TAG_LOADING_WECHAT_PAY)
            ToastUtils.showToast(R.string.pay_failed)
        } else {
            // do nothing
        }
    }

    /**
     * Start shows a progress dialog; Success and Failure dismiss it and report the outcome in a
     * long toast.
     */
    private fun handleCancelWeChatContractPayStatus(status: ProUpgradeViewModel.CancelWeChatContractPayStatus) {
        when (status) {
            is ProUpgradeViewModel.CancelWeChatContractPayStatus.Start -> ProgressDialogFragment.Builder(this)
                .setMessage(R.string.please_wait)
                .create(status.taskId)
                .showSafely(this, DIALOG_TAG_CANCEL_CONTRACT_PAY)
            is ProUpgradeViewModel.CancelWeChatContractPayStatus.Success -> {
                UiUtils.dismissDialogFragment(this, DIALOG_TAG_CANCEL_CONTRACT_PAY)
                Toast.makeText(
                    this,
                    getString(R.string.cancel_wechat_contract_pay_success),
                    Toast.LENGTH_LONG
                ).show()
            }
            is ProUpgradeViewModel.CancelWeChatContractPayStatus.Failure -> {
                UiUtils.dismissDialogFragment(this, DIALOG_TAG_CANCEL_CONTRACT_PAY)
                Toast.makeText(
                    this,
                    getString(R.string.cancel_wechat_contract_pay_error),
                    Toast.LENGTH_LONG
                ).show()
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Dialog used to ask the user to login to confirm a purchased pro license.
     */
    class AskToLoginForConfirmProPurchaseDialogFragment : LicenseDialogs.AskToLoginForConfirmProPurchaseBaseDialogFragment() {
        companion object {
            fun newInstance(): AskToLoginForConfirmProPurchaseDialogFragment {
                return AskToLoginForConfirmProPurchaseDialogFragment()
            }
        }

        /**
         * Casts the host without checking, so this dialog must be shown from ProUpgradeActivity;
         * cancelling does nothing.
         */
        override fun onAskToLoginDialogConfirmed() {
            (activity as ProUpgradeActivity).onLoginForConfirmProPurchaseButtonClicked()
        }

        override fun onCancelled() {}
    }

    /**
     * DialogFragment showed when the Confirm processing failed and returned.
     */
    class ConfirmOrderFailedDialogFragment : LicenseDialogs.ConfirmOrderFailedBaseDialogFragment() {
        companion object {
            /**
             * @param errorCode The error code of the confirm result.
             * @return An instance of ConfirmOrderFailedDialogFragment
             */
            fun newInstance(errorCode: Int): ConfirmOrderFailedDialogFragment {
                val args = Bundle()
                // The code is stored in the arguments under the key error_code.
                args.putInt("error_code", errorCode)
                val fragment = ConfirmOrderFailedDialogFragment()
                fragment.arguments = args
                return fragment
            }
        }

        /**
         * Opens feedback with the third-party license problem category;
         * PlayIabLicenseHasPurchasedDialogFragment uses the IAB category instead.
         */
        override fun onContactUsButtonClicked() {
            FeedbackHelper.openFeedbackPage(activity, "Other", "License_Problem_3rdParty")
        }

        override fun onRetryButtonClicked() {
            // With the as? cast, retry does nothing when the host is another activity.
            val proUpgradeActivity = activity as? ProUpgradeActivity
            proUpgradeActivity?.onRetryConfirmOrderButtonClicked()
        }
    }

    /**
     * Shown for the ALREADY_PURCHASED_IAB_LICENSE purchase status and for confirm-order error
     * 400907 when a retry is suggested.
     */
    class PlayIabLicenseHasPurchasedDialogFragment : LicenseDialogs.PlayIabLicenseHasPurchasedBaseDialogFragment() {
        companion object {
            fun newInstance(confirmResult: ConfirmResult?): PlayIabLicenseHasPurchasedDialogFragment {
                val fragment = PlayIabLicenseHasPurchasedDialogFragment()
                // Arguments are set only for a non-null ConfirmResult; the purchase-status path
                // passes null and so sets none.
                if (confirmResult != null){
                    val args = Bundle()
                    args.putInt(KEY_ERROR_CODE, confirmResult.errorCode)
                    args.putString(KEY_EMAIL, confirmResult.email)
                    args.putBoolean(KEY_IS_GOOGLE_AUTH, confirmResult.isGoogleAuth)
                    fragment.arguments = args
                }
                return fragment
            }
        }

        override fun onContactUsButtonClicked() {
            FeedbackHelper.openFeedbackPage(activity, "Other", "License_Problem_IAB")
        }
    }

    /**
     * Shown for confirm-order error 400908, whether or not a retry is suggested.
     */
    class SubscriptionExpiredDialogFragment : ThinkDialogFragment<ProUpgradeActivity>() {
        companion object {
            fun newInstance(errorCode: Int): SubscriptionExpiredDialogFragment {
                val args = Bundle()
                args.putInt("error_code", errorCode)
                val fragment = SubscriptionExpiredDialogFragment()
                fragment.arguments = args
                return fragment
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // requireArguments throws when there are no arguments; newInstance always sets them,
            // so instances must come from there. The title ends with the code in brackets, e.g.
            // [400908].
            val errorCode = requireArguments().getInt("error_code")
            return ThinkDialogFragment.Builder(context)
                .setTitle(getString(R.string.restore_license_subscription_expired_message) + "[" + errorCode + "]")
                .setMessage(R.string.subscription_license_expired)
                .create()
        }
    }

    /**
     * Confirm contract pay on WeChat dialog
     */
    class AskConfirmWechatContractProtocolDialog : ThinkDialogFragment<ProUpgradeActivity>() {
        companion object {
            fun newInstance(
                billingPeriodCycleType: BillingPeriod.BillingPeriodCycleType,
                billingPeriodValue: Int,
                priceValue: Double
            ): AskConfirmWechatContractProtocolDialog {
                val dialog = AskConfirmWechatContractProtocolDialog()
                val args = Bundle()
                // The enum is stored as its toString text, which onCreateDialog compares with DAY,
                // WEEK, MONTH and YEAR.
                args.putString("BillingPeriod", billingPeriodCycleType.toString())
                args.putInt("BillingPeriodValue", billingPeriodValue)
                args.putDouble("PriceValue", priceValue)
                dialog.arguments = args
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // arguments!! throws for a dialog created without newInstance.
            val args = arguments!!
            var periodType = args.getString("BillingPeriod")
            val periodValue = args.getInt("BillingPeriodValue")
            if (periodType != null) {
                // Maps each cycle name to a unit word; a name that matches none keeps its stored
                // text. MONTH uses a different word when the count is above 1.
                when (periodType) {
                    "DAY" -> periodType = "天"
                    "WEEK" -> periodType = "周"
                    "MONTH" -> periodType = if (periodValue > 1) "个月" else "月"
                    "YEAR" -> periodType = "年"
                    else -> {
                    }
                }
            }
            // Counts above 1 get the number as a prefix, so MONTH with 3 gives "3" followed by the
            // month word; a count of 1 or less shows the unit word alone.
            val periodText = if (periodValue > 1) {
                "" + periodValue + periodType
            } else {
                periodType
            }
            val priceValue = args.getDouble("PriceValue")
            // Always two decimals, so 9.9 becomes 9.90.
            val price = String.format("%.2f", priceValue)
            val builder = SpannableStringBuilder()
            // The resource is filled with the price and period text and then parsed as HTML.
            builder.append(
                Html.fromHtml(
                    hostActivity.getString(
                        R.string.dialog_message_confirm_wechat_contract_protocol1,
                        price,
                        periodText
                    )
                )
            )
            // Both spans cover the fixed character offsets 4 to 12 of the parsed message, whatever
            // its wording. A tap opens the contract protocol page only while the fragment still
            // has an activity.
            builder.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val activity = activity
                    if (activity != null) {
                        WebActivity.start(activity, "https://policy.example/wechat-contract-protocol")
                    }
                }
            }, 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(
                ForegroundColorSpan(Color.parseColor("#408fcd")),
                4,
                12,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Link movement must be enabled on the message for the ClickableSpan to react.
            // Continue calls purchaseWechatContract, the same call the pay button makes when the
            // agreement box is checked.
            return ThinkDialogFragment.Builder(context)
                .setMessage(builder)
                .setMessageLinkMovementMethodEnabled(true)
                .setPositiveButton(R.string.continue_purchase) { _, _ ->
                    (activity as ProUpgradeActivity).mViewModel.purchaseWechatContract()
                }
                .setNegativeButton(R.string.cancel, null).create()
        }
    }

    /**
     * Shown for the ContractNotPay result of the pay-result query.
     */
    class WeChatContractNotPayDialog : ThinkDialogFragment<ProUpgradeActivity>() {
        companion object {
            private const val KEY_TIMEOUT = "key_timeout"
            private const val KEY_ORDER_ID = "key_order_id"
            fun newInstance(isTimeout: Boolean, orderId: String?): WeChatContractNotPayDialog {
                val dialog = WeChatContractNotPayDialog()
                val args = Bundle()
                args.putBoolean(KEY_TIMEOUT, isTimeout)
                args.putString(KEY_ORDER_ID, orderId)
                dialog.arguments = args
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments!!
            // isTimeout decides whether a cancel button exists; orderId, which may be null, is
            // passed unchanged to cancelWeChatContractPay.
            val isTimeout = args.getBoolean(KEY_TIMEOUT)
            val orderId = args.getString(KEY_ORDER_ID)
            val builder = ThinkDialogFragment.Builder(activity)
            builder
                .setImageTitle(R.drawable.ic_vector_downgrade)
                .setTitle(R.string.wechat_contract_pay_error)
                .setComment(R.string.wechat_contract_pay_confirm_extra)
                .setPositiveButton(R.string.got_it, null)
            // Only a timed-out order offers cancellation; the got-it button just closes the
            // dialog.
            if (isTimeout) {
                builder.setNegativeButton(R.string.wechat_contract_pay_cancel_pay) { _, _ ->
                    (activity as ProUpgradeActivity).mViewModel.cancelWeChatContractPay(orderId)
                }
            }
            return builder.create()
        }
    }
}
