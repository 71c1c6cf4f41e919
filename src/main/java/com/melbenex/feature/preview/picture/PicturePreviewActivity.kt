/*
 * Shows one recoverable picture passed in the intent under KEY_FILE, along with its size, pixel
 * dimensions and modified date, and offers delete and recover actions. initView fills in the
 * screen and wires up the buttons, and initData observes the view model's deletedFiles and
 * recoveredFiles results. Delete goes through FileDeleteDialogFragment, whose confirm callback
 * calls deleteFiles. Recover runs straight away for pro users and otherwise opens the upgrade
 * dialog. Pro status is read from GlobalConfigController on each resume to switch the watermark
 * and hint.
 */
package com.melbenex.feature.preview.picture

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.melbenex.R
import com.melbenex.base.activity.BaseFileActivity
import com.melbenex.base.glide.GlideApp
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.data.bean.Status
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.databinding.ActivityPicturePreviewBinding
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.feature.scan.FileDeleteDialogFragment
import com.melbenex.feature.scan.MelbeNexDialogFragment
import com.melbenex.feature.scan.RecoveryCompleteDialogFragment
import com.melbenex.feature.scan.repository.DeleteFilesAsyncTask
import com.melbenex.util.RecoveryFileUtils
import com.melbenex.util.ToastUtils
import com.melbenex.util.goToMarket
import com.melbenex.util.sendEmailToTeam
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay

@AndroidEntryPoint
class PicturePreviewActivity : BaseFileActivity(),
    FileDeleteDialogFragment.FileDeleteCallback,
    MelbeNexDialogFragment.MelbeNexConfirmCallback,
    RateDialogFragment.RateDialogFragmentListener {

    /**
     * Inflated on first access, which is the getBindingView call from the base activity, so the
     * same binding instance backs every view reference below.
     */
    private val mBinding by lazy { ActivityPicturePreviewBinding.inflate(layoutInflater) }
    private val mViewModel: PicturePreviewViewModel by viewModels()

    override fun getBindingView(): View = mBinding.root

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume rather than once, so that a user coming back from
        // ProUpgradeActivity after upgrading sees the watermark and hint removed without reopening
        // the screen.
        mBinding.wvPicturePreviewMask.enableWatermark = !GlobalConfigController.isPro

        mBinding.tvPicturePreviewHint.visibility =
            if (GlobalConfigController.isPro) View.GONE else View.VISIBLE

    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        val recoveryFile = getRecoveryFile()
        if (recoveryFile == null) {
            ToastUtils.showToast(R.string.error_file)
            // Returning right after finish keeps the rest of initView from dereferencing the
            // missing file.
            finish(); return
        }
        mBinding.tbPicturePreviewBar.setNavigationOnClickListener { finishAfterTransition() }

        mBinding.tvPicturePreviewSize.text =
            getString(R.string.fill_file_size, RecoveryFileUtils.getFormattedSize(recoveryFile.fileSize))
        mBinding.tvPicturePreviewDimen.text =
            mViewModel.getPictureDimension(recoveryFile.filePath)
        mBinding.tvPicturePreviewTime.text =
            mViewModel.getFileTime(recoveryFile.fileModifiedDate)

        GlideApp.with(this)
            .load(recoveryFile.filePath)
            .error(R.drawable.ic_vector_picture_placeholder)
            .into(mBinding.ivPicturePreviewContent)

        mBinding.iPicturePreviewBottomBar.tvPreviewDelete.setOnClickListener {
            FileDeleteDialogFragment.show(this)
        }
        mBinding.iPicturePreviewBottomBar.tvPreviewRecover.setOnClickListener {
            handleRecoveryFiles()
        }

        // Reload the picture once the activity has been resumed for a moment
        lifecycleScope.launchWhenResumed {
            // launchWhenResumed suspends the block while the activity is not resumed, so the 500
            // ms delay only counts down in the resumed state before the same path is loaded into
            // the same view again.
            delay(500)

            GlideApp.with(this@PicturePreviewActivity)
                .load(recoveryFile.filePath)
                .error(R.drawable.ic_vector_picture_placeholder)
                .into(mBinding.ivPicturePreviewContent)
        }
    }

    override fun initData() {
        // region handle delete event
        mViewModel.deletedFiles.observe(this, { resource ->
            if (resource.status != Status.SUCCESS) return@observe

            val result: DeleteFilesAsyncTask.Result? = resource.data
            val deletedFiles = result?.deletedFiles
            if (deletedFiles != null && deletedFiles.isNotEmpty()) {
                ToastUtils.showToast(R.string.hint_delete_file)

                Intent().also {
                    // Copying into an ArrayList gives putExtra a Serializable list; the caller
                    // reads it back under KEY_DELETED_FILES from the RESULT_OK result.
                    it.putExtra(KEY_DELETED_FILES, ArrayList(deletedFiles))
                    setResult(Activity.RESULT_OK, it)
                }
                finishAfterTransition()
            }
        }
        )
        // endregion

        mViewModel.recoveredFiles.observe(this, { resource ->
            if (resource.status != Status.SUCCESS) return@observe

            // The spinner turned on in handleRecoveryFiles is hidden only here, once the recovery
            // reports SUCCESS.
            showLoading(false)

            if (GlobalConfigController.isRateNeverShow) {
                RateDialogFragment.show(this)
            }

            RecoveryCompleteDialogFragment.show(this)
        })
    }

    override fun applyToolbar(): Toolbar {
        return mBinding.tbPicturePreviewBar
    }

    override fun release() {
    }

    // region delete callback
    override fun onConfirmDeleteFile() {
        // The file is read from the intent again on each confirm rather than cached, so the same
        // null guard as initView applies.
        val recoveryFile = getRecoveryFile()
        if (recoveryFile == null) {
            ToastUtils.showToast(R.string.error_file)
            return
        }
        val scanFileCategoryId = getScanFileCategoryId()
        // The view model takes a list, so the single previewed file is wrapped in a one-element
        // list.
        val files = arrayListOf(recoveryFile)

        mViewModel.deleteFiles(this, scanFileCategoryId, files)
    }
    // endregion

    override fun onConfirmUpgradePro() {
        // Reached from MelbeNexDialogFragment, which handleRecoveryFiles shows to non-pro users.
        ProUpgradeActivity.start(this)
    }

    private fun handleRecoveryFiles() {
        val recoveryFile = getRecoveryFile()
        if (recoveryFile == null) {
            ToastUtils.showToast(R.string.error_file)
            return
        }
        // Only pro users recover directly; everyone else gets the upgrade dialog, and nothing is
        // recovered from that path.
        if (GlobalConfigController.isPro) {
            showLoading(true)
            val scanFileCategoryId = getScanFileCategoryId()
            val files = arrayListOf(recoveryFile)
            mViewModel.recoverFiles(this, scanFileCategoryId, files)
        } else {
            MelbeNexDialogFragment.show(this)
        }
    }

    @RecoveryFileConstants.ScanFileCategoryIdDef
    private fun getScanFileCategoryId() = intent?.getIntExtra(KEY_SCAN_FILE_CATEGORY_ID, 0) ?: 0

    private fun getRecoveryFile(): IRecoveryFile? =
        intent?.getParcelableExtra(KEY_FILE)

    /**
     * Rate Callback Region=================================================
     */

    override fun onRateSubmitButtonClick(rateCount: Int) {
        // A rating of 4 or lower opens an email to the team, while a 5 goes to the store listing;
        // for example, 4 sends the email and 5 opens the market.
        if (rateCount <= 4) {
            sendEmailToTeam(this)
        } else {
            goToMarket(this,
                "file.recovery.restore.undelete.photo.recover.lost.video.cn",
                true)
        }
    }

    private fun showLoading(isShow: Boolean) {
        mBinding.pbPicturePreviewLoading.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    // endregion

    companion object {
        const val KEY_FILE = "file"
        const val KEY_SCAN_FILE_CATEGORY_ID = "scan_file_category_id"
        const val KEY_DELETED_FILES = "deleted_files"
    }
}
