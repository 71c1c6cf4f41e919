/*
 * Asks the user to confirm deleting files, with a cancel and a confirm button. getBindingView
 * inflates and stores the binding, initView wires the buttons, and releaseView drops the binding,
 * after which mBinding throws. Confirming calls onConfirmDeleteFile on the host activity when it
 * implements FileDeleteCallback, then dismisses.
 */
package com.melbenex.feature.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.melbenex.databinding.DialogFragmentFileDeleteBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment

class FileDeleteDialogFragment : BaseDialogFragment() {

    private var _binding: DialogFragmentFileDeleteBinding? = null
    /**
     * Non-null access to _binding, valid only between getBindingView and releaseView.
     */
    private val mBinding: DialogFragmentFileDeleteBinding
        get() = _binding!!

    companion object {

        private const val TAG = "ScanDeleteDialogFragment"

        fun show(activity: FragmentActivity) {
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || activity.supportFragmentManager.findFragmentByTag(
                    TAG
                ) != null
            ) {
                return
            }
            val f = newInstance()
            if (f.isAdded) return
            f.show(activity.supportFragmentManager, TAG)
        }

        private fun newInstance(): FileDeleteDialogFragment {
            return FileDeleteDialogFragment()
        }
    }

    interface FileDeleteCallback {

        fun onConfirmDeleteFile()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width is 80% of the screen width, so 1080 px gives 864 px; the height keeps the
            // window's current value.
            setLayout((resources.displayMetrics.widthPixels * 0.8f).toInt(), attributes.height)
        }
    }

    override fun getBindingView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentFileDeleteBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initView() {
        // Back presses and outside taps do not close the dialog, so one of the two buttons must be
        // used.
        isCancelable = false
        mBinding.tvFileDeleteCancel.setOnClickListener {
            // dismissAllowingStateLoss does not throw if the activity has already saved its state.
            dismissAllowingStateLoss()
        }
        mBinding.tvFileDeleteConfirm.setOnClickListener {
            (activity as? FileDeleteCallback)?.onConfirmDeleteFile()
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
