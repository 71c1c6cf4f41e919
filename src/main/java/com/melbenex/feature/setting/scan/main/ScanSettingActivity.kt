/*
 * Shows a list of scan settings and lets the user edit them, with changes going both to the view
 * model and straight into the list's adapter. Editor items open a numeric input dialog whose
 * value, in kilobytes, is saved via the view model. Choice items open a file format dialog
 * fragment for that item's file category. File format values arrive through the view model's flow
 * and are pushed into the adapter. When the adapter reports a config change, the activity records
 * an OK result carrying the file category id.
 */
package com.melbenex.feature.setting.scan.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melbenex.R
import com.melbenex.databinding.ActivityScanSettingBinding
import com.melbenex.feature.setting.scan.format.FileFormatDialogFragment
import com.melbenex.util.ScreenUtils
import com.melbenex.util.ToastUtils
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ScanSettingActivity : Hilt_ScanSettingActivity() {

    companion object {
        //请求更新扫描结果的配置字段
        const val KEY_REQUEST_UPDATE_CONFIG =
            "request_update_config"

        //结果是否更新了配置，Boolean
        const val KEY_RESULT_IS_UPDATE_CONFIG =
            "result_is_update_config"

        //结果-更新的配置的文件类型id
        const val KEY_RESULT_UPDATED_CONFIG_FILE_CATEGORY_ID = "result_updated_config_file_category_id"
        /**
         * Starts the screen with a plain startActivity call.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ScanSettingActivity::class.java))
        }
    }

    /**
     * Built lazily on first access, which is the first call to getBindingView.
     */
    private val mBinding: ActivityScanSettingBinding by lazy {
        ActivityScanSettingBinding.inflate(layoutInflater)
    }

    private val mViewModel by viewModels<ScanSettingViewModel>()

    override fun getBindingView(): View {
        return mBinding.root
    }

    override fun initView() {
        mBinding.tbScanSettingBar.setNavigationOnClickListener {
            finish()
        }

        initFunctionList()
    }

    override fun initData() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // repeatOnLifecycle cancels this collection below STARTED and restarts it when the
                // activity starts again. The cast assumes initFunctionList has already installed
                // the adapter.
                mViewModel.fileFormatFlow.collect {
                    val adapter =
                        mBinding.rvScanSettingFunction.adapter as ScanSettingFunctionAdapter
                    adapter.updateFileFormat(it)
                }
            }
        }
    }


    private fun initFunctionList() {
        mBinding.rvScanSettingFunction.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        val functions = mViewModel.initFunctionItemList()
        val adapter =
            ScanSettingFunctionAdapter(functions, object :
                    ScanSettingFunctionAdapter.ScanSettingFunctionCallback {
                // Only sets the result and does not finish. If this runs again, the later category
                // id replaces the earlier one.
                override fun onUpdateConfig(fileCategoryId: Int) {
                    val result = Intent().apply {
                        putExtra(KEY_RESULT_IS_UPDATE_CONFIG, true)
                        putExtra(KEY_RESULT_UPDATED_CONFIG_FILE_CATEGORY_ID, fileCategoryId)
                    }
                    setResult(Activity.RESULT_OK, result)
                }
            })
        // Picks the dialog by item type; any other item type is ignored.
        adapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position)
            when (item) {
                is ScanSettingFunctionAdapter.EditorAdapterItem -> {
                    showInputDialog(item)
                }

                is ScanSettingFunctionAdapter.ChoiceAdapterItem -> {
                    FileFormatDialogFragment.show(
                        this,
                        item.fileCategoryId
                    )
                }

                else -> {
                    return@setOnItemClickListener
                }

            }
        }
        mBinding.rvScanSettingFunction.adapter = adapter
    }

    private fun showInputDialog(item: ScanSettingFunctionAdapter.EditorAdapterItem) {
        val edText = AppCompatEditText(this)
        edText.inputType = EditorInfo.TYPE_CLASS_NUMBER
        // Limits the text to 16 characters; the anonymous object subclasses LengthFilter with no
        // changes.
        edText.filters = arrayOf(object : InputFilter.LengthFilter(16) {})

        // Converts 10dp of vertical and 20dp of horizontal padding to pixels for the current
        // screen density.
        val vertical = ScreenUtils.getPxFromDp(edText.resources, 10F).toInt()
        val horizontal = ScreenUtils.getPxFromDp(edText.resources, 20F).toInt()
        edText.setPadding(horizontal, vertical, horizontal, vertical)
        edText.setHint(R.string.warn_input_file_size)

        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.input_size_kb)
            .setView(edText)
            .setPositiveButton(R.string.confirm
            ) { dialog, _ ->
                // Unparseable input counts as 0
                val size: Long = runCatching {
                    edText.text?.trim()?.toString()?.toLong() ?: 0L
                }.getOrDefault(0L)

                // Empty, non-numeric, zero and negative input all end up here and only show the
                // hint as a toast.
                if (size <= 0) {
                    ToastUtils.showToast(R.string.warn_input_file_size)
                } else {
                    // The view model gets the size in kilobytes, while the adapter gets it
                    // multiplied by 1024, so an entry of 5 becomes 5120.
                    mViewModel.updateFileSize(item.fileCategoryId, size)
                    val adapter =
                        mBinding.rvScanSettingFunction.adapter as ScanSettingFunctionAdapter
                    adapter.updateFileSize(item.fileCategoryId, size * 1024)
                    dialog.dismiss()
                }
            }
            .setNegativeButton(R.string.cancel
            ) { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        dialog.show()
    }

    /**
     * This activity holds nothing of its own to free here.
     */
    override fun release() {
    }
}
