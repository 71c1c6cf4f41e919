/*
 * Runs the startup gate. It shows the privacy dialog until the user agrees, then requests the
 * runtime permissions in PermissionUtils.PERMISSIONS and, on Android 11 and later, all-files
 * access, before opening MainActivity and finishing. initData registers the two result launchers,
 * and their callbacks chain into each other: a runtime grant leads to
 * requestManageExternalPermission, whose result either starts MainActivity or asks again. Each
 * refusal path ends in a dialog that either finishes the activity or retries.
 */
package com.melbenex.feature.splash

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.melbenex.R
import com.melbenex.data.local.sp.GlobalConfigController
import com.melbenex.databinding.ActivitySplashBinding
import com.melbenex.feature.main.MainActivity
import com.melbenex.feature.policy.ChinaPrivacyDialogFragmentListener
import com.melbenex.feature.policy.ChinaPrivacyPolicyDialogFragment
import com.melbenex.ui.activity.BaseActivity
import com.melbenex.util.PermissionUtils

import kotlinx.coroutines.delay

class SplashActivity : BaseActivity(), ChinaPrivacyDialogFragmentListener {

    private val mBinding: ActivitySplashBinding by lazy { ActivitySplashBinding.inflate(layoutInflater)
    }

    private var mPermissionsActivityResultLauncher: ActivityResultLauncher<Array<String>>? = null

    private var mExternalActivityResultLauncher: ActivityResultLauncher<String>? = null

    override fun getBindingView(): View {
        return mBinding.root
    }

    override fun initView() {
        // A splash that is not the task root closes at once and runs none of the startup sequence.
        if (!isTaskRoot) {
            finish()
            return
        }
        if (GlobalConfigController.isAgreeChinaPrivacyPolicy) {
            // launchWhenResumed suspends until the activity is resumed, so the permission request
            // waits until the screen is showing. When the policy is already accepted, the splash
            // first stays for DEFAULT_DELAY_TIME, 3000 ms.
            lifecycleScope.launchWhenResumed {
                delay(DEFAULT_DELAY_TIME)
                requestExternalPermissions()
            }
        } else {
            lifecycleScope.launchWhenResumed {
                // 显示隐私协议弹窗
                ChinaPrivacyPolicyDialogFragment.show(this@SplashActivity)
            }
        }
    }

    override fun initData() {
        // Launchers are registered here, before any launch. The Activity Result API requires
        // registration before the activity reaches STARTED, and requestExternalPermissions does
        // nothing while this field is null.
        mPermissionsActivityResultLauncher =
            PermissionUtils.registerForActivityResult(this, object : PermissionUtils.PermissionCallback {
                override fun onPermissionsGranted() {
                    requestManageExternalPermission()
                }

                override fun onPermissionsDenied() {
                    PermissionUtils.showAppSettingsDialog(this@SplashActivity) { finish() }
                }
            })
        // All-files access exists only from Android 11 (R). On older versions no second launcher
        // is registered, and requestManageExternalPermission goes straight to MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = createManageExternalIntent()
            // If no activity can handle the settings intent, the user cannot grant the access, so
            // a warning is shown and the activity finishes instead of registering the launcher.
            if (packageManager.resolveActivity(intent, 0) == null) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.warn_lose_manage_external_page)
                    .setPositiveButton(R.string.confirm) { di, _ ->
                        di.dismiss()
                        finish()
                    }.create().show()
            } else {
                mExternalActivityResultLauncher =
                    registerForActivityResult(object :
                        ActivityResultContract<String, Boolean>() {
                        // The String input is ignored; the launcher always opens the same settings
                        // intent built for this package.
                        override fun createIntent(
                            context: Context, input: String
                        ): Intent {
                            return intent
                        }

                        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
                            // The result code is ignored. The outcome is read from
                            // Environment.isExternalStorageManager, which reflects whatever the
                            // user set on the settings page.
                            return Environment.isExternalStorageManager()
                        }
                    }) { isGranted: Boolean ->
                        if (isGranted) {
                            startMainActivity()
                        } else {
                            AlertDialog.Builder(this)
                                .setMessage(R.string.warn_allow_storage_permissions)
                                .setPositiveButton(R.string.confirm) { di, _ ->
                                    di.dismiss()
                                    // Confirming reopens the settings page, so the user can loop
                                    // here until access is given; cancel ends the activity.
                                    requestManageExternalPermission()
                                }
                                .setNegativeButton(R.string.cancel) { di, _ ->
                                    di?.dismiss()
                                    finish()
                                }.create().show()
                        }
                    }
            }
        }
    }

    override fun release() {

    }

    override fun onPreSetContentView() {
        super.onPreSetContentView()
        applyWindowFullScreen()
    }

    override fun onDisagreePrivacyDialogClick() {
        finish()
    }

    override fun onAgreePrivacyDialogClick() {
        requestExternalPermissions()
    }

    private fun requestExternalPermissions() {
        if (null != mPermissionsActivityResultLauncher) {
            mPermissionsActivityResultLauncher!!.launch(PermissionUtils.PERMISSIONS)
        }
    }

    private fun requestManageExternalPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Access that is already granted skips the settings page and goes straight to
            // MainActivity.
            if (!Environment.isExternalStorageManager()) {
                if (mExternalActivityResultLauncher != null) {
                    mExternalActivityResultLauncher!!.launch(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                }
            } else {
                startMainActivity()
            }
        } else {
            startMainActivity()
        }
    }

    private fun createManageExternalIntent(): Intent {
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        // The package: URI points the settings page at this app's own entry.
        val uri = Uri.parse("package:$packageName")
        intent.data = uri
        return intent
    }

    private fun startMainActivity() {
        // Finishing removes the splash, so pressing back from MainActivity does not return to it.
        MainActivity.start(this)
        finish()
    }

    companion object {
        private const val DEFAULT_DELAY_TIME = 3000L
    }

}
