/*
 * Registers the app's values with three library singletons when the application is created: a
 * feedback callback, an app-update callback and a permission-guide callback, each built by its own
 * factory method around the Application. The callback members compute their values only when a
 * controller calls them, so strings, colours and the contact account are read at that moment
 * rather than at registration. The install, upgrade and post-create hooks do nothing here.
 */
package com.melbenex.application.delegate

import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.melbenex.R
import com.melbenex.data.local.sp.UserConfigController
import com.melbenex.util.CommonUtils
import com.melbenex.util.FeedbackHelper
import com.melbenex.util.LogManager
import com.welvelix.common.appupdate.UpdateController
import com.welvelix.common.permissionguide.PermissionConfigCallback
import com.welvelix.common.permissionguide.PermissionController
import com.welvelix.feedback.business.FeedbackController
import com.welvelix.feedback.business.FeedbackTypeInfo
import com.welvelix.feedback.business.ThLogCollector

/**
 * Gives the library modules the app's own values (name, icon, colour,
 * version, feedback types) before any screen uses them.
 */
class CommonAppDelegate : ApplicationDelegate {

    override fun onCreate(app: Application) {
        // Each init receives a newly built anonymous callback; the controllers are reached through
        // getInstance, and the feedback one also takes the Application.
        FeedbackController.getInstance(app).init(createFeedbackInitCallback(app))
        UpdateController.getInstance().init(createUpdateInitParamCallback(app))
        PermissionController.getInstance().init(createPermissionConfigCallback(app))
    }

    /**
     * Nothing here depends on the install or the version, so these hooks are empty.
     */
    override fun onFreshInstall(app: Application, currentVersionCode: Int) {}

    override fun onUpgrade(app: Application, oldVersionCode: Int, currentVersionCode: Int) {}

    override fun onPostCreate(app: Application) {}

    private fun createFeedbackInitCallback(app: Application) =
        object : FeedbackController.FeedbackInitCallback {
            // A new collector is made on every call, not cached.
            override fun getAppLogCollector(): ThLogCollector = ThLogCollector(app)

            // Four types, each pairing a FeedbackHelper constant with a string resource that is
            // read again on every call.
            override fun getFeedbackTypes(): List<FeedbackTypeInfo> = listOf(
                FeedbackTypeInfo(FeedbackHelper.FEEDBACK_ISSUE_TYPE_FILE_LOST, app.getString(R.string.file_lost)),
                FeedbackTypeInfo(FeedbackHelper.FEEDBACK_ISSUE_TYPE_APP_CRASH, app.getString(R.string.app_crash)),
                FeedbackTypeInfo(FeedbackHelper.FEEDBACK_ISSUE_TYPE_SUGGESTION, app.getString(R.string.suggestion)),
                FeedbackTypeInfo(FeedbackHelper.FEEDBACK_ISSUE_TYPE_OTHER, app.getString(R.string.other_issue))
            )

            override fun getInternalAppName(): String = app.getString(R.string.internal_app_name)

            /**
             * The recovery email or phone number the user gave, prefilled as the contact.
             */
            override fun getContactAccount(): String? = UserConfigController.recoveryAccount

            override fun loadAttachmentImage(context: Context, imageUri: Uri, imageView: ImageView) {
                // Uses the caller's context, so Glide ties the request to that context's
                // lifecycle.
                Glide.with(context).load(imageUri).into(imageView)
            }

            override fun getFreshDeskParameters() = FeedbackController.FreshDeskParameters(
                FRESHDESK_DOMAIN, FRESHDESK_API_KEY, FRESHDESK_PRODUCT_ID
            )

            // The path is the log folder that LogManager gives for this app.
            override fun getLogFolderPath(): String = LogManager.getLogFilesFolderPath(app)
        }

    private fun createUpdateInitParamCallback(app: Application) =
        object : UpdateController.UpdateInitParamCallback {
            override fun getAppName(): String = app.getString(R.string.app_name)

            override fun getNotificationIconResId(): Int = R.mipmap.ic_launcher

            // Resolved to a colour int from the same green_dark resource that the permission
            // guide's slides use.
            override fun getNotificationIconBgColor(): Int = ContextCompat.getColor(app, R.color.green_dark)

            override fun getVersionCode(): Int = CommonUtils.getVersionCode()

            override fun isInChinaMainLand(): Boolean = CommonUtils.isInChinaMainLand(app)

            override fun loadImage(imageUrl: String, imageView: ImageView) {
                // Binding the request to the view lets Glide tie it to the screen that holds the
                // view and stop it with that screen.
                Glide.with(imageView).load(imageUrl).into(imageView)
            }

            override fun preloadImage(imageUrl: String) {
                // Tied to the Application, so the preload does not depend on any screen and only
                // fills Glide's cache; no view is given.
                Glide.with(app).load(imageUrl).preload()
            }
        }

    /**
     * The app has no accessibility service and no main-screen picture for the guides, so those
     * members give null.
     */
    private fun createPermissionConfigCallback(app: Application) =
        object : PermissionConfigCallback {
            override fun getAppName(): String = app.getString(R.string.app_name)

            // ContextCompat.getDrawable can give null, which the nullable return type passes on.
            override fun getAppIcon(): Drawable? = ContextCompat.getDrawable(app, R.mipmap.ic_launcher)

            override fun getSlidesBackgroundColor(): Int = ContextCompat.getColor(app, R.color.green_dark)

            override fun getMainScreenDrawable(): Drawable? = null

            override fun getAccessibilityServiceName(): String? = null

            override fun getAccessibilityServiceSummary(): String? = null

            override fun getAccessibilityServiceClassName(): String? = null
        }

    private companion object {
        /**
         * The app's Freshdesk account is not in the code.
         */
        const val FRESHDESK_DOMAIN = "melbenex"
        const val FRESHDESK_API_KEY = ""
        const val FRESHDESK_PRODUCT_ID = ""
    }
}
