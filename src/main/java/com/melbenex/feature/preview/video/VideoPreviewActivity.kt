/*
 * Shows a video file with a VideoView, a custom seek bar and a play button, and lets the user
 * delete or recover it. The file and a category id come in as intent extras. Delete and recover
 * requests go to VideoPreviewViewModel, and initData observes their LiveData results. For non-pro
 * users playback is capped: a coroutine polls the player every 50 ms and pauses it once the
 * position passes a limit from RemoteConfigController. Seeking past that limit resets playback to
 * the start. onPause and onResume pause and restart playback through a shared flag.
 */
package com.melbenex.feature.preview.video

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.melbenex.R
import com.melbenex.base.glide.GlideApp
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.data.bean.Status
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.databinding.ActivityVideoPreviewBinding
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.feature.rate.RateDialogFragment
import com.melbenex.feature.scan.FileDeleteDialogFragment
import com.melbenex.feature.scan.MelbeNexDialogFragment
import com.melbenex.feature.scan.RecoveryCompleteDialogFragment
import com.melbenex.ui.activity.BaseActivity
import com.melbenex.util.RecoveryFileUtils
import com.melbenex.util.ToastUtils
import com.melbenex.util.goToMarket
import com.melbenex.util.sendEmailToTeam
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay

class VideoPreviewActivity : BaseActivity(),
    FileDeleteDialogFragment.FileDeleteCallback,
    MelbeNexDialogFragment.MelbeNexConfirmCallback,
    RateDialogFragment.RateDialogFragmentListener {

    companion object {
        const val KEY_FILE = "file"
        const val KEY_SCAN_FILE_CATEGORY_ID = "scan_file_category_id"
        const val KEY_DELETED_FILES = "deleted_files"
    }

    private val mBinding by lazy { ActivityVideoPreviewBinding.inflate(layoutInflater) }

    private val mViewModel: VideoPreviewViewModel by viewModels()

    /**
     * Set to true only by the prepared listener and never cleared. It gates resume, pause and the
     * progress loop.
     */
    private var mIsVideoPrepared = false
    /**
     * Despite its name, this records whether the video was playing when onPause ran, so that
     * onResume only restarts playback that was active.
     */
    private var mIsInPaused = false

    /**
     * At most one polling job exists at a time, because startUpdatePlayProgress cancels the
     * previous one first.
     */
    private var mProgressJob: Job? = null

    override fun getBindingView(): View = mBinding.root

    override fun initView() {
        // If the file extra is missing, the method returns early and none of the listeners below
        // are wired, so the screen stays open with nothing active.
        val filePath = getRecoveryFile()?.filePath
        if (filePath == null) {
            ToastUtils.showToast(R.string.error_file)
            return
        }
        GlideApp.with(this).load(filePath).into(mBinding.ivVideoPreviewThumbnail)
        mBinding.tbVideoPreviewBar.setNavigationOnClickListener { finishAfterTransition() }

        mBinding.tvVideoPreviewUpgrade.setOnClickListener {
            ProUpgradeActivity.start(this)
        }

        mBinding.vvVideoPreviewPlayer.apply {
            setOnPreparedListener {
                mIsVideoPrepared = true
                // The seek bar max is the duration in milliseconds, so later progress values can
                // be copied straight from currentPosition.
                mBinding.iVideoPreviewController.sbMediaControllerProgress.max = it.duration
                mBinding.iVideoPreviewController.tvMediaControllerProgress.text =
                    RecoveryFileUtils.getTimeDuration(it.currentPosition)
                mBinding.iVideoPreviewController.tvMediaControllerDuration.text =
                    RecoveryFileUtils.getTimeDuration(it.duration)
            }
            setOnCompletionListener {
                stopUpdatePlayProgress()
                mBinding.ivVideoPreviewPlay.isVisible = true
                // Moves the bar fully to the end, because the last 50 ms poll may have stopped
                // short of the duration.
                mBinding.iVideoPreviewController.sbMediaControllerProgress.progress = it.duration
            }
            setOnErrorListener { _, what, extra ->
                Log.e("VideoPreviewActivity", "initView: $what $extra")
                ToastUtils.showToast(R.string.error_file)
                mBinding.ivVideoPreviewPlay.isVisible = true
                // Returning true marks the error as handled by this listener instead of leaving it
                // to the player's default handling.
                true
            }
            setVideoPath(filePath)
        }
        mBinding.iVideoPreviewController.sbMediaControllerProgress.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // The check reads the seek bar progress, which is already at the drop point. For a
            // non-pro user, dragging past the limit therefore counts as locked and rewinds to 0
            // instead of seeking.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (checkCanPlayVideo()) {
                    val progress = seekBar?.progress ?: 0
                    mBinding.vvVideoPreviewPlayer.seekTo(progress)
                    mBinding.iVideoPreviewController.tvMediaControllerProgress.text =
                        RecoveryFileUtils.getTimeDuration(progress)
                } else {
                    mBinding.ivVideoPreviewPlay.isVisible = true
                    resetPlayState()
                }
            }

        })
        mBinding.ivVideoPreviewPlay.setOnClickListener { view ->
            if (!checkCanPlayVideo()) {
                resetPlayState()
            }
            view.isVisible = false
            mBinding.ivVideoPreviewThumbnail.isVisible = false
            mBinding.vvVideoPreviewPlayer.start()
            startUpdatePlayProgress()

            // This runs only the first time: it moves the shared-element transition name from the
            // thumbnail to the player, which is visible from then on.
            if (mBinding.vvVideoPreviewPlayer.transitionName.isNullOrEmpty()) {
                mBinding.ivVideoPreviewThumbnail.transitionName = null
                mBinding.vvVideoPreviewPlayer.transitionName =
                    getString(R.string.transition_scan_file)
            }
        }
        mBinding.iVideoPreviewBottomBar.tvPreviewDelete.setOnClickListener {
            FileDeleteDialogFragment.show(this)
        }
        mBinding.iVideoPreviewBottomBar.tvPreviewRecover.setOnClickListener {
            handleRecoveryFiles()
        }
    }

    override fun initData() {
        mViewModel.deletedFiles.observe(this) {
            if (it.status != Status.SUCCESS) return@observe
            val deletedFiles = it.data?.deletedFiles ?: return@observe
            // An empty list leaves the screen open; a non-empty one returns the files to the
            // caller with RESULT_OK and closes the screen.
            if (deletedFiles.isNotEmpty()) {
                ToastUtils.showToast(R.string.hint_delete_file)
                Intent().apply {
                    // 新建Intent来返回删除的文件信息
                    putExtra(KEY_DELETED_FILES, ArrayList(deletedFiles))
                }.also { intent ->
                    setResult(Activity.RESULT_OK, intent)
                }
                finishAfterTransition()
            }
        }

        mViewModel.recoveredFiles.observe(this) {
            // On any other status the loading indicator stays visible.
            if (it.status != Status.SUCCESS) return@observe
            showLoading(false)

            if (GlobalConfigController.isRateNeverShow) {
                RateDialogFragment.show(this)
            }
            RecoveryCompleteDialogFragment.show(this)
        }
    }

    override fun release() {
        stopUpdatePlayProgress()
        mBinding.vvVideoPreviewPlayer.stopPlayback()
    }

    override fun applyToolbar(): Toolbar = mBinding.tbVideoPreviewBar

    override fun onConfirmDeleteFile() {
        val file = getRecoveryFile()
        if (file == null) {
            ToastUtils.showToast(R.string.error_file)
            return
        }
        mViewModel.deleteFiles(this, getScanFileCategoryId(), arrayListOf(file))
    }

    override fun onConfirmUpgradePro() {
        ProUpgradeActivity.start(this)
    }

    override fun onRateSubmitButtonClick(rateCount: Int) {
        // Ratings from 1 to 4 open an email to the team; a rating of 5 opens the store listing.
        if (rateCount <= 4) {
            sendEmailToTeam(this)
        } else {
            goToMarket(
                this,
                "file.recovery.restore.undelete.photo.recover.lost.video.cn",
                true
            )
        }
    }

    private fun showPreviewHintIfNeeded() {
        mBinding.flVideoPreviewHintContainer.isVisible = !GlobalConfigController.isPro
    }

    /**
     * Returns false for a non-pro user once either the player position or the seek bar progress
     * exceeds the configured value. For example, with a value of 30000 and a position of 30050, it
     * shows the upgrade toast and returns false. Pro users always get true.
     */
    private fun checkCanPlayVideo(): Boolean {
        val position = mBinding.vvVideoPreviewPlayer.currentPosition.toLong()
        val second = RemoteConfigController.getVideoPreviewDuration()
        // 不允许, 当前播放的位置大于限制位置
        val locked = position > second || mBinding.iVideoPreviewController.sbMediaControllerProgress.progress > second

        if (!GlobalConfigController.isPro && locked) {
            ToastUtils.showToast(R.string.hint_upgrade_enjoy_full_version)
            return false
        }
        return true
    }

    private fun resumeVideo() {
        // Only restarts playback that onPause recorded as playing, so a video the user had paused
        // stays paused.
        if (mIsVideoPrepared && mIsInPaused) {
            mIsInPaused = false
            mBinding.vvVideoPreviewPlayer.start()
            startUpdatePlayProgress()
            mBinding.ivVideoPreviewPlay.isVisible = false
            mBinding.ivVideoPreviewThumbnail.isVisible = false
        }
    }

    private fun pauseVideo() {
        // Does nothing unless the video is actually playing, so it is safe to call repeatedly from
        // the polling loop.
        if (mIsVideoPrepared && mBinding.vvVideoPreviewPlayer.isPlaying) {
            mBinding.vvVideoPreviewPlayer.pause()
            stopUpdatePlayProgress()
            mBinding.ivVideoPreviewPlay.isVisible = true
        }
    }

    private fun resetPlayState() {
        pauseVideo()
        // Resets both the player and the controller UI to the start, so the limit check passes
        // again on the next play.
        mBinding.vvVideoPreviewPlayer.seekTo(0)
        mBinding.ivVideoPreviewPlay.isVisible = true
        mBinding.iVideoPreviewController.sbMediaControllerProgress.progress = 0
        mBinding.iVideoPreviewController.tvMediaControllerProgress.text = "00:00"
    }

    private fun updatePlayProgress() {
        if (checkCanPlayVideo()) {
            val currentPosition = mBinding.vvVideoPreviewPlayer.currentPosition
            mBinding.iVideoPreviewController.tvMediaControllerProgress.text =
                RecoveryFileUtils.getTimeDuration(currentPosition)
            mBinding.iVideoPreviewController.sbMediaControllerProgress.progress = currentPosition
        } else {
            // Pausing here stops the job, so an over-limit video shows the play button and stays
            // halted.
            pauseVideo()
        }
    }

    private fun startUpdatePlayProgress() {
        stopUpdatePlayProgress()
        // launchWhenResumed suspends the loop while the activity is not resumed, so no polling
        // happens in the background.
        mProgressJob = lifecycleScope.launchWhenResumed {
            // Int.MAX_VALUE rounds of 50 ms add up to about 1243 days, so the loop ends only
            // through cancellation.
            repeat(Int.MAX_VALUE) {
                // If this runs before the player is prepared, the loop stops at once. Pressing
                // play again starts a new loop.
                if (!mIsVideoPrepared) {
                    cancel()
                    return@launchWhenResumed
                } else {
                    // 每 50ms 刷新一次播放进度
                    delay(50)
                    updatePlayProgress()
                }
            }
        }
    }

    private fun stopUpdatePlayProgress() {
        mProgressJob?.cancel()
    }

    private fun handleRecoveryFiles() {
        // Reads the same extra as getRecoveryFile.
        val file = intent?.getParcelableExtra<IRecoveryFile>(KEY_FILE)
        if (file == null) {
            ToastUtils.showToast(R.string.error_file)
            return
        }

        // Non-pro users get MelbeNexDialogFragment instead. This activity implements its confirm
        // callback, onConfirmUpgradePro.
        if (GlobalConfigController.isPro) {
            showLoading(true)
            mViewModel.recoverFiles(this, getScanFileCategoryId(), arrayListOf(file))
        } else {

            MelbeNexDialogFragment.show(this)
        }
    }

    @RecoveryFileConstants.ScanFileCategoryIdDef
    private fun getScanFileCategoryId(): Int {
        // Falls back to 2 both when the extra is absent and when the intent is null.
        return intent?.getIntExtra(KEY_SCAN_FILE_CATEGORY_ID, 2) ?: 2
    }

    private fun getRecoveryFile(): IRecoveryFile? {
        return intent?.getParcelableExtra(KEY_FILE)
    }

    private fun showLoading(isShow: Boolean) {
        mBinding.pbVideoPreviewLoading.isVisible = isShow
    }

    override fun onResume() {
        super.onResume()
        showPreviewHintIfNeeded()
        resumeVideo()
    }

    override fun onPause() {
        super.onPause()

        // This must be read before pauseVideo stops the player; afterwards isPlaying would always
        // be false and resume would never restart.
        mIsInPaused = mBinding.vvVideoPreviewPlayer.isPlaying

        // The thumbnail covers the player while the activity is paused. resumeVideo hides it again
        // only when playback restarts.
        mBinding.ivVideoPreviewThumbnail.isVisible = true
        pauseVideo()
    }
}
