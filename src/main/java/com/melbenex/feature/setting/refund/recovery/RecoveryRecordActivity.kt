/*
 * Lists recovery records in a pull-to-refresh RecyclerView backed by RecoveryRecordViewModel.
 * initView sets up toolbar navigation, the refresh listener, a 1dp divider and an adapter that
 * starts with an empty list and an empty-state layout. initData then observes the view model's
 * records LiveData, shows the refresh spinner and calls loadRecords. The observer and both
 * listeners are given the activity itself. The view binding is built lazily on first access.
 */
package com.melbenex.feature.setting.refund.recovery

import android.view.View
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melbenex.databinding.RecoveryRecordBinding
import com.melbenex.ui.activity.BaseActivity
import com.melbenex.ui.adapter.ColorDividerItemDecoration
import file.recovery.restore.undelete.photo.recover.lost.video.cn.R
import com.melbenex.util.ScreenUtils

class RecoveryRecordActivity : BaseActivity() {

  private val viewModel: RecoveryRecordViewModel by viewModels()

  // 加载布局并绑定视图，缺少必需的视图时抛出异常
  private val binding: RecoveryRecordBinding by lazy {
    val view = layoutInflater.inflate(R.layout.activity_recovery_record, null, false)
    // As each lookup runs, id is set to that view, so the exception reports the first view that
    // was not found.
    var id = R.id.rv_recovery_record
    val recyclerView = view.findViewById<RecyclerView>(R.id.rv_recovery_record)
    if (recyclerView != null) {
      id = R.id.srl_recovery_record
      val swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.srl_recovery_record)
      if (swipeRefresh != null) {
        id = R.id.tb_recovery_record_bar
        val tbRecoveryRecordBar = view.findViewById<Toolbar>(R.id.tb_recovery_record_bar)
        if (tbRecoveryRecordBar != null) {
          return@lazy RecoveryRecordBinding(view as LinearLayout, recyclerView, swipeRefresh, tbRecoveryRecordBar)
        }
      }
    }
    val resourceName = view.resources.getResourceName(id)
    throw NullPointerException("Missing required view with ID: $resourceName")
  }

  override fun initView() {
    initListener()
  }

  private fun initListener() {
    binding.tbRecoveryRecordBar.setNavigationOnClickListener(RecoveryRecordNavigationListener(activity = this))

    // 下拉刷新
    binding.swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.green_main))
    binding.swipeRefresh.setOnRefreshListener(RecoveryRecordRefreshListener(activity = this))

    binding.recyclerView.run {
      // 列表样式
      layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
      // 列表分割线
      if (itemDecorationCount == 0) {
        // toInt truncates the converted pixel value, so 2.75 px becomes a 2 px divider.
        addItemDecoration(
          ColorDividerItemDecoration(
            ScreenUtils.getPxFromDp(resources, 1.0f).toInt(),
            ContextCompat.getColor(this@RecoveryRecordActivity, R.color.gray_slight)
          )
        )
      }
      val recordAdapter = RecoveryRecordAdapter(arrayListOf())
      adapter = recordAdapter
      recordAdapter.setEmptyView(R.layout.layout_recovery_record_empty)
    }
  }

  override fun initData() {
    // The observer is registered before loadRecords runs, and it is tied to this activity's
    // lifecycle, so it stops receiving updates once the activity is destroyed.
    viewModel.records.observe(this, RecoveryRecordObserver(activity = this))
    // The spinner has to be turned on by hand because setting isRefreshing in code does not call
    // the refresh listener.
    binding.swipeRefresh.isRefreshing = true
    viewModel.loadRecords()
  }

  override fun getBindingView(): View = binding.root

  override fun applyToolbar(): Toolbar = binding.tbRecoveryRecordBar

  override fun release() {
  }

  companion object {
    const val DEFAULT_VALUE = 0
  }
}
