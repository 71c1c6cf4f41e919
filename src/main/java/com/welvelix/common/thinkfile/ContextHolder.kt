package com.welvelix.common.thinkfile

import android.content.Context

/**
 * Holds the application context, set by ThinkFileContentProvider when the process starts.
 */
class ContextHolder private constructor() {

  lateinit var context: Context

  companion object {
    val instance = ContextHolder()
  }
}
