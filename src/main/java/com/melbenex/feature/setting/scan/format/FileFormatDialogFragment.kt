/*
 * Shows a width-limited dialog that lists the file formats of one file category and hands the
 * chosen format back to the activity. show() builds the fragment through newInstance, which stores
 * the category id in the arguments. initView reads that id back through getFileCategoryId to set
 * the title and to fill the list from FileFormatViewModel. A row click sends the selection through
 * that view model into the activity-scoped ScanSettingViewModel, then closes the dialog.
 */
package com.melbenex.feature.setting.scan.format

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.databinding.DialogFragmentFileFormatBinding
import com.melbenex.feature.setting.scan.main.ScanSettingViewModel
import dagger.hilt.android.AndroidEntryPoint

/**
 * 文件格式弹窗
 */
@AndroidEntryPoint
class FileFormatDialogFragment : Hilt_FileFormatDialogFragment() {

    private var _binding: DialogFragmentFileFormatBinding? = null
    /**
     * Throws if read while _binding is null, that is before getBindingView has run or after
     * releaseView has cleared it.
     */
    private val mBinding get() = _binding!!

    /** ViewModel，用于初始化页面控件 */
    private val mViewModel by viewModels<FileFormatViewModel>()

    /** 与 Activity 共用的 ViewModel，用于更新界面上的文件格式 */
    private val mActivityViewModel by activityViewModels<ScanSettingViewModel>()

    override fun onStart() {
        super.onStart()

        // With no dialog or window there is nothing to size, so the layout is left as it is.
        val window = dialog?.window ?: return
        val windowMetrics = resources.displayMetrics
        // The dialog takes 80% of the screen width; for example, a 1080 px wide screen gives 864
        // px.
        val width = (windowMetrics.widthPixels * 0.8f).toInt()
        // The height the window already has is reused, so only the width changes.
        val height = window.attributes.height
        window.setLayout(width, height)
    }

    override fun getBindingView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFragmentFileFormatBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun initView() {
        mBinding.apply {
            // 设置标题
            tvFileFormatTitle.text = mViewModel.getFormatTitle(getFileCategoryId())
            // 初始化文件格式列表
            initFileFormatList()
        }
    }

    override fun initData() {}

    override fun release() {}

    override fun releaseView() { _binding = null }

    /** 初始化文件格式列表 */
    private fun initFileFormatList() {
        // When the fragment is not attached there is no context, and the list stays without an
        // adapter.
        val context = context ?: return
        mBinding.rvFileFormat.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            it.adapter = FileFormatAdapter(
                mViewModel.initFileFormatItemList(getFileCategoryId())
            ).apply {
                // pos indexes the adapter data, where position 0 is always the "ALL" row built by
                // the view model.
                setOnItemClickListener { _, _, pos ->
                    val item = getItem(pos)
                    mViewModel.updateSelectedFormat(
                        mActivityViewModel,
                        getFileCategoryId(),
                        item.formatCategoryId,
                        item.name
                    )
                    // This variant does not throw if the activity state has already been saved.
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    private fun getFileCategoryId(): Int {
        // A missing argument or key gives 0, which the view model treats as the photo category.
        return arguments?.getInt(KEY_CATEGORY_ID, 0) ?: 0
    }

    companion object {

        private const val TAG = "FileFormatDialogFragment"

        private const val KEY_CATEGORY_ID = "category_id"

        fun show(
            activity: FragmentActivity,
            @RecoveryFileConstants.FileCategoryIdDef categoryId: Int
        ) {
            // The dialog is shown only while the activity is resumed, which keeps the fragment
            // transaction away from a saved-state activity.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                return
            }
            // A fragment already registered under TAG means a dialog is showing, so a second one
            // is not stacked on it.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }

            val dialog = newInstance(categoryId)
            if (dialog.isAdded) {
                return
            }

            // Registering under TAG is what lets the check above find this dialog later.
            dialog.show(activity.supportFragmentManager, TAG)
        }

        private fun newInstance(
            @RecoveryFileConstants.FileCategoryIdDef categoryId: Int
        ) = FileFormatDialogFragment().apply {
            // The id goes into arguments rather than a field, so it is still there when the system
            // recreates the fragment.
            arguments = Bundle().apply {
                putInt(KEY_CATEGORY_ID, categoryId)
            }
        }
    }
}
