package com.melbenex.base.activity

import com.melbenex.ui.activity.BaseActivity

/**
 * Base of the screens that preview one recovered file. It adds nothing to BaseActivity.
 */
abstract class BaseFileActivity : BaseActivity()
