/*
 * Shows a non-cancelable confirmation dialog over the scanning activity, sized to 80% of screen
 * width, that either stops the scan and closes the activity or just closes itself. show and
 * dismissDialog find the single instance through the activity's fragment manager under one tag.
 * The exit button reaches the scan through the ViewModel shared with the host activity.
 */
package com.melbenex.feature.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import com.melbenex.databinding.DialogFragmentScanExitBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment

/**
 * 退出扫描弹窗
 */
class ScanExitDialogFragment :
    BaseDialogFragment() {

    private var _binding: DialogFragmentScanExitBinding? = null
    /**
     * Non-null view of the binding, valid only between getBindingView and releaseView; reading it
     * outside that span throws.
     */
    private val mBinding: DialogFragmentScanExitBinding get() = _binding!!
    private val mActivityViewModel: ScanViewModel by activityViewModels()

    companion object {
        private const val TAG = "ScanExitDialogFragment"
        fun show(activity: FragmentActivity) {
            // Showing only while resumed avoids committing the fragment after the activity has
            // saved its state.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
            // A fragment already under the tag means the dialog is up, so a second copy is not
            // stacked on it.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            val fragment = newInstance()
            if (fragment.isAdded) {
                return
            }
            fragment.show(activity.supportFragmentManager, TAG)
        }

        fun dismissDialog(activity: FragmentActivity) {
            // A missing fragment, or one of another type under the tag, is skipped by the safe
            // cast.
            val fragment = activity.supportFragmentManager.findFragmentByTag(TAG)
            (fragment as? ScanExitDialogFragment)?.dismissAllowingStateLoss()
        }

        private fun newInstance(): ScanExitDialogFragment {
            return ScanExitDialogFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        // The window exists once the dialog has started; a 1080 px wide screen gives an 864 px
        // wide dialog, and the layout's own height is kept.
        dialog?.window?.let {
            it.setLayout(
                (resources.displayMetrics.widthPixels * 0.8f).toInt(),
                it.attributes.height
            )
        }
    }

    override fun getBindingView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentScanExitBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initView() {
        // Back presses and outside touches do not dismiss, so one of the two buttons must be used.
        isCancelable = false
        mBinding.tvScanExitExit.setOnClickListener {
            // The scan is stopped through the activity-scoped ViewModel before the dialog closes
            // and the host activity finishes.
            mActivityViewModel.stopScan()
            dismissAllowingStateLoss()
            activity?.finish()
        }
        mBinding.tvScanExitStaying.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    override fun releaseView() {
        _binding = null
    }

    override fun initData() {
    }

    override fun release() {
    }
}
