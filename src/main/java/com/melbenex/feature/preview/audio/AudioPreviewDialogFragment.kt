/*
 * Shows a non-cancelable dialog that plays one audio file, with play/pause, a seek bar and elapsed
 * and total time. The companion's show builds the fragment with name, format and path arguments;
 * initView wires the controls, and initData asks AudioPreviewViewModel to prepare the file, whose
 * callbacks then drive the UI. The play button's selected state stands for playing. Non-pro users
 * are held to a remotely configured preview length, checked before seeking, before playing and on
 * every progress update.
 */
package com.melbenex.feature.preview.audio

import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.databinding.DialogFragmentAudioPreviewBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment
import com.melbenex.util.RecoveryFileUtils
import com.melbenex.util.ToastUtils

class AudioPreviewDialogFragment : BaseDialogFragment() {
    private var _binding: DialogFragmentAudioPreviewBinding? = null
    /**
     * Throws IllegalStateException if used before getBindingView or after releaseView clears the
     * binding.
     */
    private val mBinding get() = checkNotNull(_binding)
    private val mViewModel: AudioPreviewViewModel by viewModels()

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                // Widens the dialog to 80% of the screen width while keeping its current height;
                // for example, a 1080 px wide screen gives 864 px.
                val width = (resources.displayMetrics.widthPixels * 0.8f).toInt()
                val height = window.attributes.height
                window.setLayout(width, height)
            }
        }
    }

    override fun getBindingView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogFragmentAudioPreviewBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun release() {

    }

    override fun initView() {
        // Registers the view model as an observer of the view's lifecycle, so it receives that
        // lifecycle's events, including its destruction.
        viewLifecycleOwner.lifecycle.addObserver(mViewModel)
        // Back press and outside taps do not close the dialog; only the close icon or a playback
        // error does.
        setCancelable(false)
        mBinding.tvAudioPreviewHint.visibility =
            if (GlobalConfigController.isPro) View.GONE else View.VISIBLE
        mBinding.ivAudioPreviewClose.setOnClickListener { dismissAllowingStateLoss() }
        mBinding.tvAudioPreviewName.text = arguments?.getString(KEY_FILE_NAME)
        mBinding.tvAudioPreviewFormat.text =
            getString(R.string.fill_format, arguments?.getString(KEY_FILE_FORMAT).orEmpty())
        mBinding.sbAudioPreviewProgress.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Acts only when the drag ends. If the dragged position is past the preview limit for
            // a non-pro user, playback is reset to the start instead of seeking.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (checkCanPlayAudio()) {
                    val progress = seekBar?.progress ?: 0
                    mViewModel.seekPlayProgress(progress)
                    mBinding.tvAudioPreviewProgress.text =
                        RecoveryFileUtils.getTimeDuration(progress)
                } else {
                    resetPlayState()
                }
            }
        })
        mBinding.ivAudioPreviewState.setOnClickListener {
            if (it.isSelected) {
                mViewModel.pauseAudio()
            } else {
                // When the limit is already passed, playback is first reset to zero, so playAudio
                // below starts from the beginning.
                if (!checkCanPlayAudio()) {
                    resetPlayState()
                }
                mViewModel.playAudio()
            }
        }
    }

    override fun initData() {
        arguments?.getString(KEY_FILE_PATH)?.let { filePath ->
            mViewModel.prepareAudio(filePath, object : AudioPreviewViewModel.AudioCallback {
                override fun onPrepared(mediaPlayer: MediaPlayer) {
                    // Puts seek bar progress and duration on one scale, the player's position in
                    // milliseconds.
                    mBinding.sbAudioPreviewProgress.max = mediaPlayer.duration
                    mBinding.tvAudioPreviewProgress.text =
                        RecoveryFileUtils.getTimeDuration(mediaPlayer.currentPosition)
                    mBinding.tvAudioPreviewDuration.text =
                        RecoveryFileUtils.getTimeDuration(mediaPlayer.duration)
                }

                override fun onUpdateProgress(progress: Int) {
                    // Defers the UI update until the fragment is resumed, so ticks that arrive
                    // while it is paused are applied only after it resumes.
                    lifecycleScope.launchWhenResumed {
                        if (checkCanPlayAudio()) {
                            mBinding.tvAudioPreviewProgress.text =
                                RecoveryFileUtils.getTimeDuration(progress)
                            mBinding.sbAudioPreviewProgress.progress = progress
                        } else {
                            // Past the limit, playback stops and the button shows the paused
                            // state, while the last shown position stays.
                            mViewModel.pauseAudio()
                            mBinding.ivAudioPreviewState.isSelected = false
                        }
                    }
                }

                override fun onComplete(duration: Int) {
                    mBinding.ivAudioPreviewState.isSelected = false
                    mBinding.sbAudioPreviewProgress.progress = duration
                }

                override fun onError() {
                    dismissAllowingStateLoss()
                }

                override fun onResume() {
                    mBinding.ivAudioPreviewState.isSelected = true
                }

                override fun onPause() {
                    mBinding.ivAudioPreviewState.isSelected = false
                }
            })
        }
    }

    override fun releaseView() {
        _binding = null
    }

    // Non-pro users may only play up to the remotely configured preview duration.
    private fun checkCanPlayAudio(): Boolean {
        // Checks both the player's position and the seek bar's, so a drag not yet applied also
        // counts, comparing each to the limit as is. With a limit of 30000, a position of 30000
        // still plays, while 30001 shows the upgrade toast and returns false. Pro users always get
        // true.
        val isPreviewEnd =
            mViewModel.getCurrentAudioProgress() > RemoteConfigController.getAudioPreviewDuration()
        val isFragmentPreviewEnd =
            mBinding.sbAudioPreviewProgress.progress > RemoteConfigController.getAudioPreviewDuration()
        if (!GlobalConfigController.isPro && (isPreviewEnd || isFragmentPreviewEnd)) {
            ToastUtils.showToast(R.string.hint_upgrade_enjoy_full_version)
            return false
        }
        return true
    }

    private fun resetPlayState() {
        mViewModel.pauseAudio()
        mViewModel.resetAudio()
        // Zeroing the seek bar also clears the seek-bar half of the checkCanPlayAudio test.
        mBinding.sbAudioPreviewProgress.progress = 0
        mBinding.ivAudioPreviewState.isSelected = false
        mBinding.tvAudioPreviewProgress.text = "00:00"
    }

    companion object {
        private const val TAG = "AudioPreviewDialogFragment"
        private const val KEY_FILE_NAME = "file_name"
        private const val KEY_FILE_FORMAT = "file_format"
        private const val KEY_FILE_PATH = "file_path"

        fun show(
            activity: FragmentActivity,
            fileName: String,
            @RecoveryFileConstants.AudioCategoryIdDef format: String,
            filePath: String,
        ) {
            // Does nothing unless the activity is resumed, or while a dialog with this tag already
            // exists.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            val fragment = newInstance(fileName, format, filePath)
            if (fragment.isAdded) {
                return
            }
            fragment.show(
                activity.supportFragmentManager,
                TAG
            )
        }

        private fun newInstance(
            fileName: String,
            @RecoveryFileConstants.AudioCategoryIdDef format: String,
            filePath: String,
        ): AudioPreviewDialogFragment {
            // Passes the values through arguments rather than fields, so the fragment manager can
            // restore them when it recreates the dialog.
            return AudioPreviewDialogFragment().apply {
                val bundle = Bundle()
                bundle.putString(KEY_FILE_NAME, fileName)
                bundle.putString(KEY_FILE_FORMAT, format)
                bundle.putString(KEY_FILE_PATH, filePath)
                arguments = bundle
            }
        }
    }
}
