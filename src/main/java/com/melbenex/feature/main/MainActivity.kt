/*
 * Runs the home screen: the toolbar opens settings, and both the recover button and a three-column
 * grid of file categories open the scan screen. Setup also starts a forced remote-config refresh
 * and an update check. Observers on MainViewModel's pro status, foreground pro-key check and
 * downgrade info turn each value into a dialog or a jump to the upgrade screen. The nested dialog
 * fragments call back into the public click methods, which start the login screen for a result
 * with a request code. Only the in-app purchase code is handled when that result returns.
 */
package com.melbenex.feature.main

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import com.melbenex.R
import com.melbenex.data.bean.DismissRequestEvent
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.databinding.ActivityMainBinding
import com.melbenex.feature.account.main.container.CompositeLoginActivity
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.scan.ScanActivity
import com.melbenex.feature.setting.main.SettingActivity
import com.melbenex.ui.activity.BaseActivity
import com.melbenex.ui.dialogfragment.DialogFragments
import com.melbenex.util.UiUtils
import com.welvelix.common.ThLog
import com.welvelix.common.appupdate.UpdateController
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.ui.dialog.ProgressDialogFragment
import com.welvelix.common.ui.dialog.ThinkDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus

/**
 * Hilt entry point; screen state lives in MainViewModel, and this class only turns its LiveData
 * into views, dialogs and navigation.
 */
@AndroidEntryPoint
class MainActivity : BaseActivity(){

    companion object {
        private val gDebug = ThLog.fromClass(MainActivity::class.java)

        /**
         * Request codes for the login screen; onActivityResult handles only 4, so results for 3
         * and 5 go to the base class.
         */
        private const val REQUEST_CODE_LOGIN_FOR_PRO_KEY = 3
        private const val REQUEST_CODE_LOGIN_FOR_PRO_INAPP = 4
        private const val REQUEST_CODE_LOGIN_FOR_REFRESH_PRO_LICENSE = 5

        /**
         * Used both to show the progress dialog and to dismiss it later, so both calls must use
         * the same tag.
         */
        private const val DIALOG_TAG_CHECK_PRO_KEY_AFTER_LOGIN = "dialog_tag_check_pro_key_after_login"

        /**
         * Looked up in the fragment manager to skip a downgrade request while a fragment with this
         * tag is present.
         */
        private const val DIALOG_TAG_LICENSE_DOWNGRADED = "LicenseDowngradedDialogFragment"

        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Inflated on first access, so getBindingView, applyToolbar and initView all share one view
     * tree.
     */
    private val mBinding: ActivityMainBinding by lazy {
        ActivityMainBinding.inflate(layoutInflater)
    }
    /**
     * Activity-scoped, so it is kept across configuration changes along with its LiveData.
     */
    private val mViewModel: MainViewModel by viewModels()

    /**
     * Set on the first downgrade emission this instance handles; later emissions are then ignored.
     */
    private var mIsShownDowngradeInfo = false
    /**
     * Set when the status says the user should be pro but has to log in first.
     */
    private var mSupposeToBePro = false

    /**
     * Only a successful login for code 4 is acted on here; a cancelled result for that code is
     * dropped without reaching the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_LOGIN_FOR_PRO_INAPP -> if (resultCode == Activity.RESULT_OK) {
                // The callback ignores the code, result and data it gets back and just opens order
                // confirmation.
                delayHandleOfOnActivityResult(requestCode, resultCode, data) { _: Int, _: Int, _: Intent? ->
                    gDebug.d("onActivityResult: REQUEST_CODE_LOGIN_FOR_PRO_INAPP start ProUpgradeActivity")
                    ProUpgradeActivity.startToConfirmOrderAfterLogin(this)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the license is checked again after returning from login or
        // upgrade screens.
        mViewModel.checkLicense()
    }

    override fun getBindingView(): View {
        return mBinding.root
    }

    override fun applyToolbar(): Toolbar {
        return mBinding.tbSplashBar
    }

    override fun initView() {
        mBinding.tbSplashBar.setNavigationOnClickListener {
            SettingActivity.start(this@MainActivity)
        }
        mBinding.tvMainRecoverPhotos.setOnClickListener {
            // Passes 0 as the category id, while grid items pass their own item id.
            ScanActivity.start(this@MainActivity,0)
        }
        initFileCategoryList()

        mBinding.btnTestRefresh.setOnClickListener {
            mViewModel.testLicense()
        }

        // 设置 Remote Config 强制刷新模式
        AppRemoteConfigController.getInstance().setForceRefreshMode(this, true)
        // The mode is set on the line above so this refresh runs under it.
        AppRemoteConfigController.getInstance().refresh()
        // Runs each time initView runs, i.e. again after the activity is recreated.
        UpdateController.getInstance().checkNewVersion(this)
    }

    override fun release() {

    }

    override fun initData() {
        // Called before the observers below are attached.
        mViewModel.observeLifecycle(this@MainActivity)

        // Each status shows its own dialog under a fixed tag and posts a dismiss event; any other
        // value does nothing.
        mViewModel.proStatus.observe(this@MainActivity){
            when(it) {
                MainProHelper.ProStatus.LOGIN_FOR_PRO_KEY -> {
                    DialogFragments.AskUserToLoginForProKeyDialogFragment.newInstance().showSafely(
                        this, "AskUserToLoginForProKeyDialogFragment"
                    )
                    mSupposeToBePro = true
                    // The three login branches also mark mSupposeToBePro before hiding promotions.
                    hidePromotionViews()
                }
                MainProHelper.ProStatus.LOGIN_FOR_CONFIRM_PRO_IN_APP -> {
                    AskToLoginForConfirmProIabPurchaseDialogFragment.newInstance().showSafely(
                        this, "AskUserToLoginForConfirmProInAppDialogFragment"
                    )
                    mSupposeToBePro = true
                    hidePromotionViews()
                }
                MainProHelper.ProStatus.LOGIN_FOR_REFRESH_PRO_LICENSE -> {

                    AskUserToLoginForRefreshProLicenseDialogFragment.newInstance().showSafely(
                        this, "AskUserToLoginForRefreshProLicenseDialogFragment"
                    )
                    mSupposeToBePro = true
                    hidePromotionViews()
                }
                // Unlike the login branches, this one leaves mSupposeToBePro unchanged.
                MainProHelper.ProStatus.CONFIRM_PRO_IN_APP -> {
                    AskToConfirmProPurchaseDialogFragment.newInstance().showSafely(
                        this, "AskUserToConfirmProInAppDialogFragment"
                    )

                    hidePromotionViews()
                }
                else -> {}
            }
        }

        // Start shows a progress dialog keyed by the task id; Success and Failure first dismiss it
        // by the shared tag, then show a result dialog.
        mViewModel.checkProKeyForegroundedStatus.observe(this@MainActivity){
            when(it) {
                is MainProHelper.ICheckProKeyForegroundedStatus.Start -> {
                    ProgressDialogFragment.Builder(this)
                        .setMessage(R.string.checking_license)
                        .create(it.taskId)
                        .showSafely(
                            this,
                            DIALOG_TAG_CHECK_PRO_KEY_AFTER_LOGIN
                        )
                }
                is MainProHelper.ICheckProKeyForegroundedStatus.Success -> {
                    val activity = this

                    UiUtils.dismissDialogFragment(
                        activity,
                        DIALOG_TAG_CHECK_PRO_KEY_AFTER_LOGIN
                    )

                    val dialogFragment =
                        DialogFragments.LicenseUpgradedDialogFragment.newInstance()
                    dialogFragment.showSafely(activity, "LicenseUpgradedDialogFragment")
                }
                is MainProHelper.ICheckProKeyForegroundedStatus.Failure -> {
                    val activity = this
                    UiUtils.dismissDialogFragment(
                        activity,
                        DIALOG_TAG_CHECK_PRO_KEY_AFTER_LOGIN
                    )

                    // Picks the invalid-key dialog when the key was refused, otherwise the generic
                    // check-failed dialog.
                    if (it.isProKeyNotAllowed) {
                        val dialogFragment = DialogFragments.ProKeyInvalidDialogFragment.newInstance()
                        dialogFragment.showSafely(activity, "ProKeyNotAllowedDialogFragment")
                    } else {
                        val dialogFragment =
                            DialogFragments.ProKeyCheckFailedDialogFragment.newInstance()
                        dialogFragment.showSafely(
                            activity,
                            "ProKeyCheckFailedDialogFragment"
                        )
                    }
                }
            }
        }

        mViewModel.downgradeInfo.observe(this@MainActivity) { downgradeInfo ->
          if (mIsShownDowngradeInfo) {
            return@observe
          }
          // Set before the fragment check below, so a request skipped there still counts as
          // handled for this instance.
          mIsShownDowngradeInfo = true
          if (supportFragmentManager.findFragmentByTag(DIALOG_TAG_LICENSE_DOWNGRADED) != null
          ) {
            gDebug.d("License Downgrade Dialog has already been shown, skip a new show request")
            return@observe
          }

          gDebug.d("DowngradeInfo.observe start ProUpgradeActivity")
          // Forwards the downgraded flag so the upgrade screen can show the matching downgrade
          // case.
          ProUpgradeActivity.startToUpgradeToProForDowngrade(this, downgradeInfo.downgradedFlag)
        }
    }

    /**
     * Called by the confirm-purchase login dialog; its result comes back to onActivityResult under
     * code 4.
     */
    fun onLoginForRestoreProIabPurchaseButtonClicked() {
        val loginIntent = Intent(this, CompositeLoginActivity::class.java)
        startActivityForResult(
            loginIntent,
            REQUEST_CODE_LOGIN_FOR_PRO_INAPP
        )
    }


  /**
   * Called by the refresh-license dialog; code 5 is not matched in onActivityResult, so the base
   * class receives it.
   */
  fun onLoginForRefreshProLicenseButtonClicked() {
    val loginIntent = Intent(this, CompositeLoginActivity::class.java)
    startActivityForResult(
      loginIntent, REQUEST_CODE_LOGIN_FOR_REFRESH_PRO_LICENSE
    )
  }

  /**
   * Starts login through CompositeLoginActivity's own helper rather than a plain intent.
   */
  fun onLoginForProKeyButtonClicked() {
    CompositeLoginActivity.startLoginForResultToUpgradeToPro(
      this, REQUEST_CODE_LOGIN_FOR_PRO_KEY
    )
  }

  /**
   * Results of the re-run arrive through the checkProKeyForegroundedStatus observer in initData.
   */
  fun onRetryCheckProKeyAfterLoginClicked() {
    mViewModel.checkProKeyForegrounded()
  }


    /**
     * Items come from the view model; a tap casts the clicked item and opens the scan screen with
     * its id.
     */
    private fun initFileCategoryList() {
        val fileCategoryAdapter = MainFileCategoryAdapter(mViewModel.initFileCategoryItemList())
        fileCategoryAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position) as MainFileCategoryAdapter.AdapterItem
            ScanActivity.start(this, item.id)
        }
        // Three columns per row.
        mBinding.rvMainCategory.layoutManager = GridLayoutManager(this, 3)
        mBinding.rvMainCategory.adapter = fileCategoryAdapter
    }

    private fun hidePromotionViews() {
        // Posts to the default EventBus; subscribers of DismissRequestEvent hide their promotion
        // views.
        EventBus.getDefault().post(DismissRequestEvent())
    }

    /**
     * Ask the user to login to confirm the previous purchase
     */
    class AskToLoginForConfirmProIabPurchaseDialogFragment : ThinkDialogFragment<MainActivity>(){

        companion object {
            fun newInstance(): AskToLoginForConfirmProIabPurchaseDialogFragment {
                return AskToLoginForConfirmProIabPurchaseDialogFragment()
            }
        }

        /**
         * The login button calls back into the hosting MainActivity, which starts login with code
         * 4.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return Builder(context)
                .setImageTitle(R.drawable.img_vector_up_to_pro)
                .setTitle(R.string.dialog_title_login_to_complete_upgrade)
                .setMessage(R.string.dialog_message_login_to_complete_upgrade)
                .setPositiveButton(
                    R.string.btn_login
                ) { _: DialogInterface?, _: Int ->
                    (activity as MainActivity).onLoginForRestoreProIabPurchaseButtonClicked()
                }
                .create()
        }
    }
    /**
     * Ask user to confirm his pro iab purchase
     */
    class AskToConfirmProPurchaseDialogFragment : ThinkDialogFragment<MainActivity>(){
        companion object {
            fun newInstance(): AskToConfirmProPurchaseDialogFragment {
                return AskToConfirmProPurchaseDialogFragment()
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return Builder(context)
                .setImageTitle(R.drawable.img_vector_up_to_pro)
                .setTitle(R.string.verify_pro_license)
                .setMessage(R.string.dialog_message_confirm_pro_license_for_restore_pro)
                .setPositiveButton(
                    R.string.verify
                ) { _: DialogInterface?, _: Int ->
                    val activity: Activity? = activity
                    // The activity can be null if the fragment is detached when the button fires,
                    // so the confirmation screen is started only when it is present.
                    if (activity != null) {
                        ProUpgradeActivity.startToConfirmOrderAfterLogin(
                            activity)
                    }
                }
                .create()
        }
    }

    /**
     * Asks a user whose pro license needs refreshing to log in; its negative button turns off
     * future license queries.
     */
    class AskUserToLoginForRefreshProLicenseDialogFragment : ThinkDialogFragment<MainActivity>(){

        companion object {
            fun newInstance(): AskUserToLoginForRefreshProLicenseDialogFragment {
                return AskUserToLoginForRefreshProLicenseDialogFragment()
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return Builder(context)
                .setImageTitle(R.drawable.img_vector_up_to_pro)
                .setTitle(R.string.dialog_title_login_to_upgrade)
                .setMessage(R.string.dialog_message_login_to_restore_pro)
                .setPositiveButton(
                    R.string.btn_login
                ) { _: DialogInterface?, _: Int ->
                    (activity as MainActivity).onLoginForRefreshProLicenseButtonClicked()
                }
                .setNegativeButton(
                    R.string.not_show_again
                ) { _: DialogInterface?, _: Int ->
                        if ( GlobalConfigController.isUsingPhoneForRecovery) {
                            GlobalConfigController.isShouldQueryPhoneLicenseStatus = (
                          false
                        )
                      } else {
                            GlobalConfigController.isShouldQueryEmailLicenseStatus = (
                          false
                        )
                      }
                    }
                .create()
        }

    }
}
