/*
 * Shows one question and its answer. initData reads two string resource IDs from the launching
 * intent and sets their text on the title and answer views. Those views come from a binding that
 * is built lazily the first time any method touches it. initView wires the toolbar's back
 * navigation through CommonProblemNavigationListener.
 */
package com.melbenex.feature.commonproblem

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.melbenex.databinding.CommonProblemBinding
import com.melbenex.ui.activity.BaseActivity
import file.recovery.restore.undelete.photo.recover.lost.video.cn.R

class CommonProblemActivity : BaseActivity() {

  // 加载布局并绑定视图，缺少必需的视图时抛出异常
  private val binding: CommonProblemBinding by lazy {
    val view = layoutInflater.inflate(R.layout.activity_common_problem, null, false)
    // id is moved to each view just before it is looked up, so the exception names the first
    // required view that is missing.
    var id = R.id.tb_common_problem_bar
    val tbCommonProblemBar = view.findViewById<Toolbar>(R.id.tb_common_problem_bar)
    if (tbCommonProblemBar != null) {
      id = R.id.tv_common_problem_answer
      val answer = view.findViewById<AppCompatTextView>(R.id.tv_common_problem_answer)
      if (answer != null) {
        id = R.id.tv_common_problem_title
        val title = view.findViewById<AppCompatTextView>(R.id.tv_common_problem_title)
        if (title != null) {
          // The cast throws ClassCastException if the layout's root view is not a LinearLayout.
          return@lazy CommonProblemBinding(view as LinearLayout, tbCommonProblemBar, answer, title)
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
    binding.tbCommonProblemBar.setNavigationOnClickListener(CommonProblemNavigationListener(activity = this))
  }

  override fun initData() {
    // If there is no intent, nothing is set and the layout's own texts stay.
    val intent = intent ?: return
    // A missing extra falls back to R.string.common_problems, so a launch with neither extra shows
    // that same string as both title and answer.
    val problemName = intent.getIntExtra(EXTRA_PROBLEM_NAME_KEY, R.string.common_problems)
    binding.title.text = getString(problemName)

    val problemAnswer = intent.getIntExtra(EXTRA_PROBLEM_ANSWER_KEY, R.string.common_problems)
    binding.answer.text = getString(problemAnswer)
  }

  override fun getBindingView(): View = binding.root

  override fun applyToolbar(): Toolbar = binding.tbCommonProblemBar

  override fun release() {
  }

  companion object {
    const val EXTRA_PROBLEM_NAME_KEY = "problem_name"
    const val EXTRA_PROBLEM_ANSWER_KEY = "problem_answer"
    const val DEFAULT_VALUE = 0
  }
}
