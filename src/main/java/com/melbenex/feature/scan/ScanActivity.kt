/*
 * Shows the results of a file scan for one category and lets the user select, delete, recover or
 * preview the files found. The category id comes from the launching intent and decides, all
 * through the class, whether the list uses ScanDocumentAdapter (id 3) or the grouped grid
 * ScanFileAdapter. Every cast on rvScanFile.adapter depends on that same branch. initView builds
 * the list and buttons; initData then observes the view model's LiveData, asks for permissions,
 * starts the scan once they are granted, and registers result launchers for the settings and
 * preview screens. Deletions made here or in a preview screen all pass through updateDeletedFiles,
 * which keeps the count labels in step.
 */
package com.melbenex.feature.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.bean.Audio
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.data.bean.Status
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.databinding.ActivityScanBinding
import com.melbenex.feature.preview.audio.AudioPreviewDialogFragment
import com.melbenex.feature.preview.picture.PicturePreviewActivity
import com.melbenex.feature.preview.video.VideoPreviewActivity
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.feature.scan.bean.DeepRecoverFileGroupInfo
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.setting.scan.main.ScanSettingActivity
import com.melbenex.ui.activity.BaseActivity
import com.melbenex.util.PermissionUtils
import com.melbenex.util.RecoveryFileUtils
import com.melbenex.util.goToMarket
import com.melbenex.util.sendEmailToTeam

/**
 * Each dialog this screen shows calls back through one of these interfaces, so the confirm,
 * cancel, rate and upgrade actions below run on this activity.
 */
class ScanActivity : BaseActivity(),
    ScanLoadingDialogFragment.ScanLoadingCallback,
    FileDeleteDialogFragment.FileDeleteCallback, MelbeNexDialogFragment.MelbeNexConfirmCallback,
    RateDialogFragment.RateDialogFragmentListener,
    PromoteAfterScanCompleteDialogFragment.PromoteAfterScanCompleteDialogFragmentListener {

    companion object {
        private const val KEY_FILE_CATEGORY_ID = "file_category_id"

        /**
         * The id stored here is read back by getScanFileCategoryId and drives every adapter and
         * preview choice on this screen.
         */
        fun start(context: Context, @RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int) {
            val intent = Intent(context, ScanActivity::class.java)
            intent.putExtra(KEY_FILE_CATEGORY_ID, categoryId)
            context.startActivity(intent)
        }
    }

    /**
     * Inflated on first use; getBindingView hands its root to the base class, and every view
     * access below goes through this one binding.
     */
    private val mBinding by lazy { ActivityScanBinding.inflate(layoutInflater) }
    private val mViewModel by viewModels<ScanViewModel>()

    /**
     * Assigned in initData; until then they are null, so the click handlers use safe calls and do
     * nothing if triggered earlier.
     */
    private var mFilterResultLauncher: ActivityResultLauncher<Int>? = null
    private var mPictureResultLauncher: ActivityResultLauncher<IRecoveryFile>? = null
    private var mVideoResultLauncher: ActivityResultLauncher<IRecoveryFile>? = null

    override fun getBindingView(): View {
        return mBinding.root
    }

    override fun applyToolbar(): Toolbar {
        return mBinding.tbScanBar
    }

    /**
     * The total label starts with a null count because no scan results exist yet.
     */
    override fun initView() {
        val scanFileCategoryId = getScanFileCategoryId()
        mBinding.tbScanBar.setNavigationOnClickListener {
            ScanExitDialogFragment.show(this)
        }
        mBinding.tvScanTitle.text = mViewModel.getTitles(scanFileCategoryId)
        mBinding.ivScanFilter.setOnClickListener {
            mFilterResultLauncher?.launch(scanFileCategoryId)
        }

        mBinding.ivScanCheckAll.setOnClickListener {
            // checkAllItems returns the new all-selected state, and the icon's selected flag
            // mirrors it, so a second tap clears the selection and unmarks the icon.
            val isSelectAll = if (getScanFileCategoryId() == 3) {
                (mBinding.rvScanFile.adapter as ScanDocumentAdapter).checkAllItems()
            } else {
                (mBinding.rvScanFile.adapter as ScanFileAdapter).checkAllItems()
            }
            mBinding.ivScanCheckAll.isSelected = isSelectAll
        }
        mBinding.tvScanTotal.text = mViewModel.getTotalFilesStr(scanFileCategoryId, null)
        updateCurrentFileFormat()
        initScanList()
        // Starting at zero keeps delete and recover disabled until something is checked.
        updateSelectedFiles(0)
        mBinding.tvScanDelete.setOnClickListener {
            FileDeleteDialogFragment.show(this)
        }
        mBinding.tvScanRecover.setOnClickListener {
            handleRecoveryFiles()
        }
    }

    /**
     * When the view model reports no format, the label is hidden and the early return skips the
     * text update.
     */
    internal fun updateCurrentFileFormat() {
        val format = mViewModel.getCurrentFileFormat(getScanFileCategoryId())
        mBinding.tvScanFormat.apply {
            if (format == null) {
                isVisible = false
                return
            } else {
                isVisible = true
                text = format
            }
        }
    }

    private fun initScanList() {
        if (getScanFileCategoryId() == 3) {
            initDocumentList()
        } else {
            initFileList()
        }

        // Binds the scroll-bar view to the list and forwards the list's scroll events to its
        // listener.
        mBinding.rvsbScanFile.apply {
            setRecyclerView(mBinding.rvScanFile)
            setTimeout(1000)
            mBinding.rvScanFile.addOnScrollListener(onScrollListener)
        }
    }

    private fun initFileList() {
        mBinding.rvScanFile.apply {
            // A 4-column grid in which date headers span the full row. A header followed by five
            // files lays out as the header row, then a row of four, then a row of one.
            val spanCount = 4
            val layoutManager = GridLayoutManager(this@ScanActivity, spanCount)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // 分组标题占满整行
                    return when ((mBinding.rvScanFile.adapter as ScanFileAdapter).data[position].itemType) {
                        ScanFileAdapter.ITEM_TYPE_DATE -> spanCount
                        else -> 1
                    }
                }
            }
            // Change animations are turned off next, so re-binding an item, such as checking its
            // box, redraws it without a cross-fade.
            mBinding.rvScanFile.layoutManager = layoutManager
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

            val adapter = ScanFileAdapter(arrayListOf(),
                object : ScanFileAdapter.ScanFileCallback {
                    override fun onSelectItem(selectedItemCount: Int) {
                        updateSelectedFiles(selectedItemCount)
                    }
                }
            )
            // Only the icon child is registered, so only a tap on it opens a preview, with a
            // shared-element transition named by transition_scan_file.
            adapter.addChildClickViewIds(R.id.iv_scan_file_item_icon)
            adapter.setOnItemChildClickListener { adapter, view, position ->
                when (view.id) {
                    R.id.iv_scan_file_item_icon -> {
                        val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this@ScanActivity,
                            view,
                            getString(R.string.transition_scan_file)
                        )
                        startPreviewPage(
                            this@ScanActivity,
                            compat,
                            getScanFileCategoryId(),
                            (adapter.getItem(position) as ScanFileAdapter.ContentAdapterItem).file
                        )
                    }
                }
            }
            // The adapter is attached before its empty view is set, so an empty result shows
            // layout_scan_file_empty.
            mBinding.rvScanFile.adapter = adapter
            adapter.setEmptyView(R.layout.layout_scan_file_empty)
        }
    }

    private fun initDocumentList() {
        mBinding.rvScanFile.apply {
            layoutManager = LinearLayoutManager(this@ScanActivity, RecyclerView.VERTICAL, false)
            (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

            val adapter = ScanDocumentAdapter(arrayListOf(),
                object : ScanDocumentAdapter.ScanDocumentCallback {
                    override fun onSelectItem(selectedItemCount: Int) {
                        updateSelectedFiles(selectedItemCount)
                    }
                }
            )
            // Documents open in an outside app only for Pro users. Others see the upgrade dialog,
            // whose confirm button leads to onConfirmUpgradePro.
            adapter.setOnItemClickListener { adapter, _, position ->
                if (GlobalConfigController.isPro) {
                    val doc =
                        (adapter.getItem(position) as ScanDocumentAdapter.AdapterItem).document
                    RecoveryFileUtils.startFileWithMimeType(this@ScanActivity, doc)
                } else {
                    MelbeNexDialogFragment.show(
                        this@ScanActivity,
                        getString(R.string.hint_open_document)
                    )
                }
            }

            mBinding.rvScanFile.adapter = adapter
            adapter.setEmptyView(R.layout.layout_scan_file_empty)
        }
    }

    /**
     * A missing intent or missing extra both give 0.
     */
    internal fun getScanFileCategoryId(): Int {
        return intent?.getIntExtra(KEY_FILE_CATEGORY_ID, 0) ?: 0
    }

    override fun release() {
    }

    override fun initData() {
        val scanFileCategoryId = getScanFileCategoryId()
        // The cast here holds only when the category is 3, the one case that builds
        // ScanDocumentAdapter.
        mViewModel.scanDocumentItems.observe(this) {
            mBinding.tvScanTotal.text =
                mViewModel.getTotalFilesStr(scanFileCategoryId, it.foundFilesCount)
            (mBinding.rvScanFile.adapter as ScanDocumentAdapter).setNewItems(it.itemList)
        }
        // If data is not a DeepRecoverFileGroupInfo, result is null and the total label is built
        // with a null count.
        mViewModel.deepRecoverFileGroupInfo.observe(this) {
            val result = it.data as? DeepRecoverFileGroupInfo?
            mBinding.tvScanTotal.text = mViewModel.getTotalFilesStr(
                scanFileCategoryId,
                result?.foundFilesCount
            )
            when (it.status) {
                Status.CANCELLED, Status.SUCCESS -> {
                    // Defers the dialog work until the activity is resumed, so fragments are not
                    // dismissed or shown while it is stopped.
                    lifecycleScope.launchWhenResumed {
                        ScanLoadingDialogFragment.dismissDialog(this@ScanActivity)
                        ScanExitDialogFragment.dismissDialog(this@ScanActivity)

                        // Re-reads the selected count from the adapter so the buttons match any
                        // items checked while results were arriving.
                        val foundFileCount = if (scanFileCategoryId == 3) {
                            (mBinding.rvScanFile.adapter as ScanDocumentAdapter).getAllSelectedFileCount()
                        } else {
                            (mBinding.rvScanFile.adapter as ScanFileAdapter).getAllSelectedFileCount()
                        }
                        updateSelectedFiles(foundFileCount)

                        val totalCount = mViewModel.getFoundFilesCount(
                            scanFileCategoryId,
                            result?.foundFilesCount
                        )
                        // Non-Pro users get the promotion dialog unless remote config allows
                        // previews without Pro; everyone else gets the normal completion dialog.
                        // Both receive the total found count.
                        if ((!GlobalConfigController.isPro)
                            && (!RemoteConfigController.isPreviewFileWithoutProEnabled())
                        ) {
                            PromoteAfterScanCompleteDialogFragment.show(
                                this@ScanActivity,
                                totalCount
                            )
                        } else {
                            ScanCompleteDialogFragment.show(
                                this@ScanActivity,
                                scanFileCategoryId,
                                totalCount
                            )
                        }
                    }
                }
                Status.RUNNING -> {
                    // While the scan runs, only picture, audio and video categories refresh the
                    // grid. Each update replaces the whole list with the latest groups, or with an
                    // empty list if data is missing.
                    if ((RecoveryFileUtils.checkScanFileIsPicture(scanFileCategoryId))
                        || (RecoveryFileUtils.checkScanFileIsAudio(scanFileCategoryId))
                        || (RecoveryFileUtils.checkScanFileIsVideo(scanFileCategoryId))
                    ) {
                        (mBinding.rvScanFile.adapter as ScanFileAdapter).setNewItems(
                            (it.data as? DeepRecoverFileGroupInfo?)?.groups ?: arrayListOf()
                        )
                    }
                }
                else -> {
                }
            }
        }
        // Only a successful delete changes the list; other states are ignored.
        mViewModel.deletedFiles.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    //更新选中结果
                    it.data?.deletedFiles?.let { results -> updateDeletedFiles(results) }
                }
                else -> {
                }
            }
        }
        // Hides the progress bar shown by handleRecoveryFiles before the completion dialogs
        // appear.
        mViewModel.recoveredFiles.observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    showLoading(false)
                    if (GlobalConfigController.isRateNeverShow)
                        RateDialogFragment.show(this)
                    RecoveryCompleteDialogFragment.show(this)
                }
                else -> {
                }
            }
        }
        // The scan starts only in the granted callback. A denial opens the app-settings dialog
        // instead, and no scan runs.
        PermissionUtils.registerForActivityResult(this,
            object : PermissionUtils.PermissionCallback {
                override fun onPermissionsGranted() {
                    startScanFile(scanFileCategoryId)
                }

                override fun onPermissionsDenied() {
                    PermissionUtils.showAppSettingsDialog(this@ScanActivity)
                }
            })
            .launch(PermissionUtils.PERMISSIONS)

        // Opens scan settings with the update-request flag; the category id passed to launch is
        // not put into the intent.
        mFilterResultLauncher = registerForActivityResult(
            object :
                ActivityResultContract<Int, UpdateScanConfigResult>() {
                override fun createIntent(context: Context, input: Int): Intent {
                    val intent = Intent(
                        this@ScanActivity,
                        ScanSettingActivity::class.java
                    )
                    intent.putExtra("request_update_config", true)
                    return intent
                }

                // isUpdated is true only for RESULT_OK with the extra set. For example,
                // RESULT_CANCELED gives false even if the extra is true, and the category defaults
                // to 0 when absent.
                override fun parseResult(resultCode: Int, intent: Intent?): UpdateScanConfigResult {
                    return UpdateScanConfigResult(
                        (resultCode == Activity.RESULT_OK) && (intent?.getBooleanExtra(
                            "result_is_update_config",
                            false
                        ) ?: false),
                        intent?.getIntExtra(
                            "result_updated_config_file_category_id",
                            0
                        ) ?: 0
                    )
                }
            }
        ) {
            // A result for another kind of file is ignored (the settings answer the file category
            // 0-3; a WeChat or WhatsApp scan is of the same kind). The list is cleared and the format
            // label refreshed before the rescan, so new results do not mix with the old ones.
            if (it.isUpdated && (RecoveryFileUtils.getFileCategoryName(scanFileCategoryId)
                        == RecoveryFileUtils.getFileCategoryName(it.fileCategoryId))) {
                // Activity results arrive before onResume, so the list is cleared and the rescan
                // started once the screen is resumed.
                lifecycleScope.launchWhenResumed {
                    if (scanFileCategoryId == 3) {
                        (mBinding.rvScanFile.adapter as ScanDocumentAdapter).clearData()
                    } else {
                        (mBinding.rvScanFile.adapter as ScanFileAdapter).clearData()
                    }

                    updateCurrentFileFormat()
                    // startScanFile shows the loading dialog again; the observer above closes it
                    // when the new scan ends.
                    startScanFile(getScanFileCategoryId())
                }
            }
        }
        // The previewed file is sent as a Parcelable, so the IRecoveryFile passed in must also
        // implement Parcelable or the cast throws ClassCastException.
        mPictureResultLauncher = registerForActivityResult(
            object :
                ActivityResultContract<IRecoveryFile, ArrayList<DeepRecoveryFileInfo>>() {
                override fun createIntent(context: Context, input: IRecoveryFile): Intent {
                    val intent = Intent(context, PicturePreviewActivity::class.java)
                    intent.putExtra("scan_file_category_id", scanFileCategoryId)
                    intent.putExtra("file", input as Parcelable)
                    return intent
                }

                override fun parseResult(
                    resultCode: Int,
                    intent: Intent?
                ): ArrayList<DeepRecoveryFileInfo> {
                    // A non-OK result or a missing extra gives an empty list; updateDeletedFiles
                    // then removes nothing but still refreshes the counts.
                    return if (resultCode != Activity.RESULT_OK) {
                        arrayListOf()
                    } else {
                        intent?.getParcelableArrayListExtra<DeepRecoveryFileInfo>(
                            "deleted_files"
                        ) ?: arrayListOf()
                    }
                }
            }
        ) {
            updateDeletedFiles(it)
        }
        // Works like the picture launcher, but opens the video preview; files deleted there are
        // removed from this list the same way.
        mVideoResultLauncher = registerForActivityResult(
            object :
                ActivityResultContract<IRecoveryFile, ArrayList<DeepRecoveryFileInfo>>() {
                override fun createIntent(context: Context, input: IRecoveryFile): Intent {
                    val intent = Intent(context, VideoPreviewActivity::class.java)
                    intent.putExtra("scan_file_category_id", scanFileCategoryId)
                    intent.putExtra("file", input as Parcelable)
                    return intent
                }

                override fun parseResult(
                    resultCode: Int,
                    intent: Intent?
                ): ArrayList<DeepRecoveryFileInfo> {
                    return if (resultCode != Activity.RESULT_OK) {
                        arrayListOf()
                    } else {
                        intent?.getParcelableArrayListExtra<DeepRecoveryFileInfo>(
                            "deleted_files"
                        ) ?: arrayListOf()
                    }
                }
            }
        ) {
            updateDeletedFiles(it)
        }
    }

    /**
     * isUpdated tells whether settings changed; fileCategoryId tells which category the change was
     * for.
     */
    data class UpdateScanConfigResult(
        val isUpdated: Boolean,
        @RecoveryFileConstants.FileCategoryIdDef val fileCategoryId: Int
    )

    /**
     * Cancelling the loading dialog asks for exit confirmation instead of stopping the scan
     * directly.
     */
    override fun onCancelLoading() {
        ScanExitDialogFragment.show(this)
    }

    /**
     * Deletes the checked items; the outcome returns through the deletedFiles observer, which
     * updates the list.
     */
    override fun onConfirmDeleteFile() {
        mViewModel.deleteFiles(this, getScanFileCategoryId(), getSelectedFiles())
    }

    override fun onConfirmUpgradePro() {
        ProUpgradeActivity.start(this)
    }

    /**
     * Closes a promotion dialog still on screen once the user has become Pro, for example after
     * returning from the upgrade screen.
     */
    override fun onResume() {
        super.onResume()
        //已付费时关闭升级推广弹窗
        if (GlobalConfigController.isPro) {
            PromoteAfterScanCompleteDialogFragment.dismissDialog(this)
        }
    }

    /**
     * super is not called, so Back never finishes the activity directly; the exit dialog decides.
     */
    override fun onBackPressed() {
        ScanExitDialogFragment.show(this)
    }

    /**
     * Ratings of 4 or lower open an email to the team; only a rating above 4 opens the store page.
     */
    override fun onRateSubmitButtonClick(rateCount: Int) {
        if (rateCount <= 4) {
            sendEmailToTeam(this)
        } else {
            goToMarket(this, "file.recovery.restore.undelete.photo.recover.lost.video.cn", true)
        }
    }

    override fun onRateCancelButtonClick() {
        // Uses the interface's default behaviour; the explicit super qualifier picks the
        // RateDialogFragmentListener version.
        super<RateDialogFragment.RateDialogFragmentListener>.onRateCancelButtonClick()
    }

    /**
     * The promotion dialog's cancel closes this screen.
     */
    override fun onCancelButtonClick() {
        finish()
    }

    override fun onUpgradeButtonClick() {
        ProUpgradeActivity.start(this)
    }

    private fun startPreviewPage(
        activity: FragmentActivity,
        options: ActivityOptionsCompat,
        @RecoveryFileConstants.ScanFileCategoryIdDef fileCategoryId: Int,
        file: IRecoveryFile
    ) {
        // Ids 0, 4 and 7 open the picture preview and 2, 6 and 9 the video preview; both return
        // deleted files. Ids 1, 5 and 8 show an audio dialog and need an Audio file. Any other id,
        // including 3, does nothing.
        when (fileCategoryId) {
            0,
            4,
            7 -> {
                mPictureResultLauncher?.launch(file, options)
            }

            1,
            5,
            8 -> {
                AudioPreviewDialogFragment.show(
                    activity,
                    (file as Audio).name,
                    file.fileFormatCategoryId,
                    file.filePath
                )
            }

            2,
            6,
            9 -> {
                mVideoResultLauncher?.launch(file, options)
            }
        }
    }

    /**
     * Removes the given files and refreshes the counts. The remaining count for documents is every
     * adapter entry, but for the grid it counts only content items, not date headers. For example,
     * two headers plus five files gives 5.
     */
    private fun updateDeletedFiles(files: List<DeepRecoveryFileInfo>) {
        val remainedCount = if (getScanFileCategoryId() == 3) {
            (mBinding.rvScanFile.adapter as ScanDocumentAdapter).apply {
                deleteItems(files)
                updateSelectedFiles(this.getAllSelectedFileCount())
            }.data.size
        } else {
            (mBinding.rvScanFile.adapter as ScanFileAdapter).apply {
                // groupDateMap goes along so the adapter can update date headers when their files
                // are removed.
                deleteItems(files, mViewModel.groupDateMap)
                updateSelectedFiles(this.getAllSelectedFileCount())
            }.data.filterIsInstance<ScanFileAdapter.ContentAdapterItem>().size
        }

        mBinding.tvScanTotal.text = getString(
            R.string.fill_export_file,
            getString(
                RecoveryFileUtils.getFilesNameWithCategory(
                    getScanFileCategoryId()
                )
            ), remainedCount
        )
    }

    /**
     * Pro users see the progress bar until recoveredFiles reports success; others get the upgrade
     * dialog and nothing is recovered.
     */
    private fun handleRecoveryFiles() {
        if (GlobalConfigController.isPro) {
            showLoading(true)
            mViewModel.recoverFiles(this, getScanFileCategoryId(), getSelectedFiles())
        } else {
            MelbeNexDialogFragment.show(this)
        }
    }

    /**
     * For example, a count of 0 shows "0" and disables both delete and recover; any count above 0
     * enables them.
     */
    internal fun updateSelectedFiles(selectedCount: Int) {
        mBinding.tvScanChoice.text = getString(R.string.fill_selected_count, selectedCount.toString())
        mBinding.tvScanDelete.isEnabled = selectedCount > 0
        mBinding.tvScanRecover.isEnabled = selectedCount > 0
    }

    /**
     * Uses the same category branch as the rest of the class, so the cast matches the adapter that
     * initScanList created.
     */
    private fun getSelectedFiles(): List<IRecoveryFile> {
        return if (getScanFileCategoryId() == 3) {
            (mBinding.rvScanFile.adapter as ScanDocumentAdapter).getAllSelectedFiles()
        } else {
            (mBinding.rvScanFile.adapter as ScanFileAdapter).getAllSelectedFiles()
        }
    }

    private fun showLoading(isShow: Boolean) {
        mBinding.pbScanLoading.isVisible = isShow
    }

    /**
     * Shows the loading dialog first; the deepRecoverFileGroupInfo observer dismisses it on
     * success or cancellation.
     */
    internal fun startScanFile(@RecoveryFileConstants.ScanFileCategoryIdDef fileCategoryId: Int) {
        ScanLoadingDialogFragment.show(this, fileCategoryId)
        mViewModel.startScanFile(fileCategoryId)
    }
}
