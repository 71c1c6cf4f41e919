package com.melbenex.feature.setting.refund.recovery

import android.view.View

/**
 * The toolbar's navigation icon closes the screen.
 */
class RecoveryRecordNavigationListener(private val activity: RecoveryRecordActivity) : View.OnClickListener {

  override fun onClick(v: View) {
    activity.finish()
  }
}
