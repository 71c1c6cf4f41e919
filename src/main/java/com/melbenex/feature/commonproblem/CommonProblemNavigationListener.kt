package com.melbenex.feature.commonproblem

import android.view.View

/**
 * The toolbar's navigation icon closes the screen.
 */
class CommonProblemNavigationListener(private val activity: CommonProblemActivity) : View.OnClickListener {

  override fun onClick(v: View) {
    activity.finish()
  }
}
