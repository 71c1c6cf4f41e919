/*
 * Shows a non-cancelable dialog telling the user which folder recovered files were saved to, with
 * that folder path in bold inside a localized message. The companion show waits until the activity
 * is resumed and skips showing if a fragment with the same tag is already registered. The view
 * binding is created in getBindingView and cleared in releaseView. onStart fixes the window width
 * at 80% of the screen.
 */
package com.melbenex.feature.scan

import android.graphics.Typeface
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.melbenex.R
import com.melbenex.databinding.DialogFragmentRecoveryCompleteBinding
import com.melbenex.ui.dialogfragment.BaseDialogFragment
import java.io.File

class RecoveryCompleteDialogFragment : BaseDialogFragment() {

    private var _binding: DialogFragmentRecoveryCompleteBinding? = null
    /**
     * Non-null accessor for the binding; it throws if read before getBindingView or after
     * releaseView.
     */
    private val mBinding
        get() = _binding!!

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            val screenWidth = resources.displayMetrics.widthPixels
            val scaleRatio = 0.8F
            val windowLayoutParams = window.attributes
            // Only the width changes; for example, a 1080 px wide screen gives 1080 * 0.8 = 864
            // px, and the height stays as the window's current attribute.
            window.setLayout((screenWidth * scaleRatio).toInt(), windowLayoutParams.height)
        }
    }

    override fun getBindingView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogFragmentRecoveryCompleteBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initData() {
    }

    override fun initView() {
        // Back presses and outside touches do not close the dialog, so the confirm button is the
        // only way out.
        this.isCancelable = false

        mBinding.tvRecoveryCompleteHint.text = getRecoveryFilePath()
        mBinding.tvRecoveryCompleteConfirm.setOnClickListener {
            // Dismissing with state loss allowed avoids an IllegalStateException if the click
            // arrives after the activity saved its state.
            dismissAllowingStateLoss()
        }
    }

    override fun release() {
    }

    override fun releaseView() {
        _binding = null
    }

    private fun getRecoveryFilePath(): SpannableString {
        // The path is wrapped in literal double quotes, so the quotes are part of the bold range
        // as well.
        val folderPath = "\"${Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM
        ).absolutePath}${File.separator}MelbeNex\""
        val content = getString(R.string.fill_file_recovery_complete, folderPath)
        return SpannableString(content).apply {
            // The bold span covers the first occurrence of the quoted path. Text inserted at its
            // start would also become bold, but text inserted at its end would not.
            setSpan(StyleSpan(Typeface.BOLD),
                indexOf(folderPath),
                indexOf(folderPath) + folderPath.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        private const val TAG = "RecoveryCompleteDialogFragment"

        fun show(activity: FragmentActivity) {
            // Checking early avoids launching a coroutine when the dialog is already present.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }
            // Display is deferred until RESUMED, so the tag is checked again because another call
            // may have added the dialog while this one waited.
            activity.lifecycleScope.launchWhenResumed {
                if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                    return@launchWhenResumed
                }
                newInstance().run {
                    if (isAdded) return@launchWhenResumed
                    show(activity.supportFragmentManager, TAG)
                }
            }
        }

        private fun newInstance(): RecoveryCompleteDialogFragment {
            return RecoveryCompleteDialogFragment()
        }
    }
}
