/*
 * Serves no data: query, getType and insert return null, and delete and update return 0. Its only
 * effect is in onCreate, which stores the application context in ContextHolder.instance. The
 * platform creates providers when the process starts, before Application.onCreate runs.
 */
package com.welvelix.common.thinkfile.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.welvelix.common.thinkfile.ContextHolder

class ThinkFileContentProvider : ContentProvider() {

  override fun onCreate(): Boolean {
    // The application context is stored instead of the provider's own context. If context is null,
    // nothing is stored.
    context?.let { ContextHolder.instance.context = it.applicationContext }
    // Returning true reports that the provider loaded successfully.
    return true
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?
  ): Cursor? {
    return null
  }

  override fun getType(uri: Uri): String? {
    return null
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    return null
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    return 0
  }

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<out String>?
  ): Int {
    return 0
  }
}
