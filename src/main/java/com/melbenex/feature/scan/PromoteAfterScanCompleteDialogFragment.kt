/*
 * Shown after a scan finishes, the dialog reports how many files were found and offers an upgrade,
 * forwarding button taps to the host activity. show adds it only when the activity is resumed and
 * the tag is free. newInstance stores the count in the arguments and sets cancelability from
 * RemoteConfigController, and onCreateDialog reads the count back to build the view. The upgrade
 * button leaves the dialog open, so the host ends it through dismissDialog, which finds it by tag.
 */
package com.melbenex.feature.scan

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.melbenex.R
import com.melbenex.data.remote.sp.RemoteConfigController

private const val BUNDLE_KEY_COUNT = "count"

class PromoteAfterScanCompleteDialogFragment : DialogFragment(), View.OnClickListener {

    private var mListener: PromoteAfterScanCompleteDialogFragmentListener? = null

    companion object {
        private const val TAG = "PromoteAfterScanCompleteDialogFragment"

        fun show(activity: FragmentActivity, count: Long) {
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || activity.supportFragmentManager.findFragmentByTag(
                    TAG
                ) != null
            ) {
                return
            }
            val f = newInstance(count)
            if (f.isAdded) return
            f.show(activity.supportFragmentManager, TAG)
        }

        /**
         * Does nothing if no fragment with the tag is present or it is of another type.
         */
        fun dismissDialog(activity: FragmentActivity) {
            val fragment: Fragment? = activity.supportFragmentManager.findFragmentByTag(TAG)
            (fragment as? PromoteAfterScanCompleteDialogFragment)?.let {
                it.dismissAllowingStateLoss()
            }
        }

        fun newInstance(count: Long): PromoteAfterScanCompleteDialogFragment {
            val fragment = PromoteAfterScanCompleteDialogFragment()
            val args = Bundle()
            args.putLong(BUNDLE_KEY_COUNT, count)
            fragment.arguments = args
            // Whether back presses and outside taps close the dialog depends on the remote flag
            // returned here.
            fragment.isCancelable = RemoteConfigController.getBasicOperationWithoutFree()
            return fragment
        }
    }

    interface PromoteAfterScanCompleteDialogFragmentListener {
        fun onCancelButtonClick()
        fun onUpgradeButtonClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PromoteAfterScanCompleteDialogFragmentListener) {
            mListener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments fall back to a count of 0.
        val count = arguments?.getLong(BUNDLE_KEY_COUNT, 0L) ?: 0L
        val contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_promote_after_scan_complete, null)
        contentView.findViewById<View>(R.id.cancel_button).setOnClickListener(this)
        contentView.findViewById<View>(R.id.subscribe_button).setOnClickListener(this)
        val countTextView = contentView.findViewById<TextView>(R.id.scanned_count_text_view)
        // The Int picks the locale's plural form and the Long is the format argument, so in
        // English 12 selects the "other" form and inserts 12.
        countTextView.text = resources.getQuantityString(R.plurals.files_found, count.toInt(), count)
        return Dialog(requireContext()).apply {
            setContentView(contentView)
            // The transparent window background lets the layout's own background show.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width is the full screen width; the height keeps its current value.
            setLayout(resources.displayMetrics.widthPixels, attributes.height)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.cancel_button -> {
                // Dismisses before notifying, so the listener runs while the dialog is already
                // closing.
                dismissAllowingStateLoss()
                mListener?.onCancelButtonClick()
            }

            R.id.subscribe_button -> {
                // There is no dismiss here: the dialog stays until the host calls dismissDialog,
                // the user cancels, or, when cancelable, the user backs out.
                mListener?.onUpgradeButtonClick()
            }
        }
    }

}
