package com.melbenex.feature.setting.refund.recovery

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melbenex.util.obtainViewModel

/**
 * A pull on the list loads the records again. The activity's view model already exists, so this
 * gets the same instance.
 */
class RecoveryRecordRefreshListener(private val activity: RecoveryRecordActivity) : SwipeRefreshLayout.OnRefreshListener {

  override fun onRefresh() {
    activity.obtainViewModel(RecoveryRecordViewModel::class.java).loadRecords()
  }
}
