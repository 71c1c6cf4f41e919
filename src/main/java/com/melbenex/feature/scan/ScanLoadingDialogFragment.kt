/*
 * Shows a progress dialog that the user cannot dismiss while a scan runs, with a title built from
 * the file category id stored in its arguments. The companion's show creates the fragment with
 * that id and adds it under a fixed tag. It does nothing if the activity is not resumed or a
 * fragment with that tag already exists. dismissDialog finds the dialog by the same tag. The
 * Cancel button passes control to the host activity when it implements ScanLoadingCallback;
 * otherwise the dialog itself stops the scan on the shared activity-scoped ScanViewModel,
 * dismisses, and finishes the activity.
 */
package com.melbenex.feature.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle

import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.databinding.DialogFragmentScanLoadingBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment
import com.melbenex.util.RecoveryFileUtils

class ScanLoadingDialogFragment : BaseDialogFragment() {

    interface ScanLoadingCallback {
        fun onCancelLoading()
    }

    /**
     * Scoped to the activity, so this is the same ScanViewModel the host uses, and stopScan here
     * stops the host's running scan.
     */
    private val mActivityViewModel: ScanViewModel by activityViewModels()

    override fun onStart() {
        super.onStart()
        // The dialog window only exists once the dialog is started, so sizing happens here; width
        // becomes 80% of the screen (1080 px gives 864 px) and the current height is kept.
        dialog?.window?.apply {
            setLayout(
                (resources.displayMetrics.widthPixels * 0.8f).toInt(),
                attributes.height
            )
        }
    }

    private var _binding: DialogFragmentScanLoadingBinding? = null

    /**
     * Valid only between getBindingView and releaseView; reading it outside that span throws a
     * NullPointerException.
     */
    private val mBinding get() = _binding!!

    override fun getBindingView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentScanLoadingBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initData() {
        // Do nothing
    }

    override fun initView() {
        // Back presses and outside touches no longer close the dialog, leaving the Cancel button
        // and dismissDialog as the ways out.
        isCancelable = false

        mBinding.tvScanLoadingTitle.text =
            getString(R.string.fill_scan_loading, getFileCategoryName())
        mBinding.tvScanLoadingCancel.setOnClickListener {
            // A host that does not implement the callback yields null here, which selects the
            // built-in stop, dismiss and finish path.
            val callback = activity as? ScanLoadingCallback
            if (callback == null) {
                mActivityViewModel.stopScan()
                dismissAllowingStateLoss()
                activity?.finish()
            } else {
                callback.onCancelLoading()
            }

        }
    }

    override fun release() {

    }

    override fun releaseView() {
        // Drops the binding so the destroyed view hierarchy is not kept reachable from the
        // fragment.
        _binding = null
    }

    private fun getFileCategoryName(): String {
        // A missing argument falls back to category 0 before the name resource is looked up.
        return getString(
            RecoveryFileUtils.getFileCategoryName(
                arguments?.getInt(
                    KEY_FILE_CATEGORY_ID
                ) ?: 0
            )
        )
    }

    companion object {
        private const val TAG = "ScanLoadingDialogFragment"

        private const val KEY_FILE_CATEGORY_ID = "file_category_id"

        fun show(
            activity: FragmentActivity,
            @RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int
        ) {
            // When the activity is not resumed the call returns silently, so the dialog is simply
            // not shown.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
            // Repeated show calls find the existing tagged fragment and stop here instead of
            // stacking duplicate dialogs.
            if (activity.supportFragmentManager.findFragmentByTag(
                    TAG
                ) != null
            ) {
                // The fragment is already showing.
                return
            }
            val dialogFragment = newInstance(categoryId)
            if (dialogFragment.isAdded) {
                // The fragment is already adding or has been added.
                return
            }

            dialogFragment.show(
                activity.supportFragmentManager,
                TAG
            )

        }

        /**
         * Does nothing when no dialog with the tag is found; allowing state loss lets this run
         * even after the activity's state has been saved.
         */
        fun dismissDialog(activity: FragmentActivity){
            (activity.supportFragmentManager.findFragmentByTag(TAG) as? ScanLoadingDialogFragment)?.dismissAllowingStateLoss()
        }

        private fun newInstance(
            @RecoveryFileConstants.ScanFileCategoryIdDef fileCategoryId: Int
        ): ScanLoadingDialogFragment {

            val fragment = ScanLoadingDialogFragment()
            val bundle = Bundle()
            // This key is the same string as KEY_FILE_CATEGORY_ID, which getFileCategoryName reads
            // back.
            bundle.putInt("file_category_id", fileCategoryId)
            fragment.arguments = bundle

            return fragment
        }
    }
}
