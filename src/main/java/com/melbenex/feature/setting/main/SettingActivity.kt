/*
 * Shows the settings screen: a toolbar whose navigation button closes it, an upgrade row handled
 * directly here, and a list of rows whose icons, labels and click actions come from
 * SettingViewModel. Each list click runs the action stored in its row, so what a row does is
 * decided where the list is built. The activity also takes the rating dialog's submit result and
 * sends low ratings to email and high ones to the store.
 */
package com.melbenex.feature.setting.main

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.databinding.ActivitySettingBinding
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.ui.adapter.ColorDividerItemDecoration
import com.melbenex.util.ScreenUtils
import com.melbenex.util.ToastUtils
import com.melbenex.util.goToMarket
import com.melbenex.util.sendEmailToTeam
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class SettingActivity : Hilt_SettingActivity(), RateDialogFragment.RateDialogFragmentListener {
    /**
     * Inflated on first access, such as getBindingView, and every view reference here goes through
     * this one binding.
     */
    private val mBinding: ActivitySettingBinding by lazy {
        ActivitySettingBinding.inflate(layoutInflater)
    }

    private val mViewModel: SettingViewModel by viewModels()

    override fun getBindingView(): View = mBinding.root

    override fun initView() {
        mBinding.tbSettingBar.setNavigationOnClickListener {
            finish()
        }
        mBinding.iSettingUpgradeContainer.apply {
            ivSettingModuleItemIcon.setImageResource(R.drawable.ic_setting_upgrade)
            tvSettingModuleItemName.setText(R.string.setting_name_upgrade)
            root.setOnClickListener {
                // Read on each tap rather than once at setup, so the current status picks between
                // the toast and the upgrade screen.
                if (GlobalConfigController.isPro) {
                    ToastUtils.showToast(getString(R.string.fill_has_upgraded_pro, getString(R.string.app_name)))
                } else {
                    ProUpgradeActivity.start(this@SettingActivity)
                }
            }
        }

        initModuleList()
    }

    override fun initData() {
    }

    override fun applyToolbar(): Toolbar = mBinding.tbSettingBar

    override fun release() {
    }

    override fun onRateCancelButtonClick() {
        super.onRateCancelButtonClick()
    }

    override fun onRateSubmitButtonClick(rateCount: Int) {
        // The threshold is inclusive: a rating of 4 emails the team, and only 5 or more opens the
        // store listing.
        if (rateCount <= 4) {
            // Less or equal 4 stars sends an email to the team.
            sendEmailToTeam(this)
        } else {
            // More than 4 stars to the market.
            goToMarket(this, "file.recovery.restore.undelete.photo.recover.lost.video.cn", true)
        }
    }

    private fun initModuleList() {
        mBinding.rvSettingModule.apply {
            layoutManager = LinearLayoutManager(this@SettingActivity, LinearLayoutManager.VERTICAL, false)
            // 8 dp converted to pixels for the current screen density, passed as the first of four
            // values with the rest zero.
            addItemDecoration(
                ColorDividerItemDecoration(
                    ScreenUtils.getPxFromDp(resources, 8F).toInt(),
                    0,
                    0,
                    0
                )
            )
        }.adapter = SettingModuleAdapter(mViewModel.initModuleItemList(this)).apply {
            // The row is cast back to AdapterItem and its own lambda runs, so adding a row needs
            // no change here.
            setOnItemClickListener { adapter, _, position ->
                val item = adapter.getItem(position) as SettingModuleAdapter.AdapterItem
                item.clickAction.invoke()
            }
        }
    }

    companion object {
        fun start(context: Context) {
            Intent(context, SettingActivity::class.java)
                .also { context.startActivity(it) }
        }
    }
}
