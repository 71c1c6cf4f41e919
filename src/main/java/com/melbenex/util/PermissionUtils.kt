/*
 * Requests the storage permissions and, when they are refused, sends the user to the app's system
 * settings page. A caller gets a launcher from registerForActivityResult, passing a
 * PermissionCallback, and launches it with PERMISSIONS. The result map is reduced to a single
 * granted or denied call. showAppSettingsDialog is the follow-up for denial, and its Set button
 * leads to startDetailSettingsActivity.
 */
package com.melbenex.util

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.melbenex.R

object PermissionUtils {

    /**
     * 文件读写权限
     */
    val PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Must be called while the activity is still being set up, before it reaches STARTED, as the
     * Activity Result API requires; the returned launcher is what starts the request.
     */
    fun registerForActivityResult(
        activity: FragmentActivity,
        callback: PermissionCallback
    ): ActivityResultLauncher<Array<String>> {
        return activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result: MutableMap<String, Boolean> ->
            var allPermissionsGranted = true
            // One false entry makes the whole result denied, while an empty map leaves the flag
            // true and reports granted.
            for (entry in result.entries) {
                allPermissionsGranted = allPermissionsGranted && entry.value
            }
            if (allPermissionsGranted) {
                callback.onPermissionsGranted()
            } else {
                callback.onPermissionsDenied()
            }
        }
    }

    fun showAppSettingsDialog(context: Context, cancelAction: (() -> Unit)? = null) {
        AlertDialog.Builder(context)
            .setTitle(R.string.set_permissions)
            .setMessage(R.string.warn_allow_storage_permissions)
            .setPositiveButton(R.string.set) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                startDetailSettingsActivity(context)
            }
            .setNegativeButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                // Only the Cancel button runs cancelAction; the dialog sets no listener for other
                // ways of closing it.
                cancelAction?.invoke()
            }.create().show()
    }

    private fun startDetailSettingsActivity(context: Context) {
        val appDetailIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
        // Checking for a resolving activity first means a device without this settings screen gets
        // a toast instead of a startActivity call with no target.
        val resolvedIntent = context.packageManager.resolveActivity(appDetailIntent, 0)
        if (resolvedIntent != null) {
            context.startActivity(appDetailIntent)
        } else {
            Toast.makeText(
                context,
                R.string.error_not_found_app_permissions_page,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    interface PermissionCallback {
        fun onPermissionsGranted()
        fun onPermissionsDenied()
    }
}
