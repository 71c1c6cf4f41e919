/*
 * Shows a non-cancelable dialog reporting how many files a scan found, using a unit word chosen
 * from the scan category. newInstance stores the category id and the count in the arguments
 * bundle, and getTitle reads both back when the view is set up. show does nothing if the activity
 * is not resumed at that moment, or if a fragment with this tag already exists. The binding
 * lifecycle and the 80%-width window match the other dialogs of this feature.
 */
package com.melbenex.feature.scan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.databinding.DialogFragmentScanCompleteBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment

class ScanCompleteDialogFragment : BaseDialogFragment() {

    private var _binding: DialogFragmentScanCompleteBinding? = null
    /**
     * Throws if used before getBindingView or after releaseView clears the binding.
     */
    private val mBinding
        get() = _binding!!

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val screenWidth = resources.displayMetrics.widthPixels
            val scaleRatio = 0.8F
            val windowLayoutParams = window.attributes
            // For example, a 1080 px wide screen gives an 864 px wide window, and the height stays
            // as it was.
            window.setLayout((screenWidth * scaleRatio).toInt(), windowLayoutParams.height)
        }
    }

    override fun getBindingView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogFragmentScanCompleteBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initData() {
    }

    override fun initView() {
        // Only the confirm button can close the dialog.
        this.isCancelable = false

        mBinding.tvScanCompleteTitle.text = getTitle()
        mBinding.tvScanCompleteConfirm.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    override fun release() {
    }

    override fun releaseView() {
        _binding = null
    }

    private fun getTitle(): String {
        // The count is 0 if the arguments are missing; getLong also yields 0 for a missing key.
        val fileCount = arguments?.getLong(KEY_FILE_FOUND_COUNT) ?: 0L
        // This value is null when there are no arguments, and null falls through to the picture
        // unit.
        val fileCategoryId = arguments?.getInt(KEY_FILE_CATEGORY_ID)
        // For example, category 5 maps to the audio unit and category 9 to the video unit.
        val fileCategoryType = when (fileCategoryId) {
            2, 6, 9 -> {
                R.string.video_full_unit
            }
            1, 5, 8 -> {
                R.string.audio_full_unit
            }
            3 -> {
                R.string.document_full_unit
            }
            else -> {
                // picture categories (0, 4, 7) and any unknown category
                R.string.picture_full_unit
            }
        }
        // For example, a count of 12 in category 2 gives " 12 " followed by the video unit word,
        // including the leading space, which is then inserted into the title template.
        val fillText = " $fileCount ${getString(fileCategoryType)}"
        return getString(R.string.fill_scan_complete_title, fillText)
    }

    companion object {
        private const val TAG = "ScanCompleteDialogFragment"

        // arguments key
        // the scan category, refer to RecoveryFileConstants.ScanFileCategoryIdDef
        private const val KEY_FILE_CATEGORY_ID = "file_category_id"

        // the file found count
        private const val KEY_FILE_FOUND_COUNT = "file_found_count"

        fun show(activity: FragmentActivity, @RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int, fileFoundCount: Long) {
            // Unlike RecoveryCompleteDialogFragment, a call made while the activity is not resumed
            // is dropped rather than deferred.
            if (activity.lifecycle.currentState != Lifecycle.State.RESUMED) return

            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            newInstance(categoryId, fileFoundCount).run {
                if (isAdded) return
                show(activity.supportFragmentManager, TAG)
            }
        }

        /**
         * The IntDef annotation lets lint flag category ids outside the declared set.
         */
        private fun newInstance(@RecoveryFileConstants.ScanFileCategoryIdDef fileCategoryId: Int, fileFoundCount: Long): ScanCompleteDialogFragment {
            val fragment = ScanCompleteDialogFragment()
            val fragmentArguments = Bundle().apply {
                putInt(KEY_FILE_CATEGORY_ID, fileCategoryId)
                putLong(KEY_FILE_FOUND_COUNT, fileFoundCount)
            }
            fragment.arguments = fragmentArguments
            return fragment
        }
    }
}
