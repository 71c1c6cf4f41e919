/*
 * Receives each record list from the view model's LiveData. The views are looked up by id on every
 * change rather than held.
 */
package com.melbenex.feature.setting.refund.recovery

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import file.recovery.restore.undelete.photo.recover.lost.video.cn.R
import java.io.File

/**
 * Shows the loaded records in the list and ends the refresh indicator.
 */
class RecoveryRecordObserver(private val activity: RecoveryRecordActivity) : Observer<List<File>> {

  override fun onChanged(value: List<File>) {
    // Cleared on every value, including an empty list, so a pull that finds no files still ends.
    activity.findViewById<SwipeRefreshLayout>(R.id.srl_recovery_record).isRefreshing = false
    // The list's adapter must already be a RecoveryRecordAdapter when the first value arrives, or
    // the cast throws.
    val recyclerView = activity.findViewById<RecyclerView>(R.id.rv_recovery_record)
    (recyclerView.adapter as RecoveryRecordAdapter).setList(value)
  }
}
