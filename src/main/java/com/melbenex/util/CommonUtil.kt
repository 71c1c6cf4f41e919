/*
 * Helpers for Android UI and app tasks: showing and dismissing dialogs by tag, starting activities
 * without crashing, getting ViewModels, showing toasts, writing feedback emails, opening an app's
 * store page and turning a bracketed part of a text into a clickable link. The email helpers share
 * one subject and footer layout, built from a timestamp and device details. The store helpers
 * first try a market: URL and then a web URL, each through openMarketUrl. Most launch helpers
 * catch activity-start failures and log them, so callers get no exception.
 */
package com.melbenex.util

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melbenex.R
import java.io.Closeable
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Package name checked by openMarketUrl so the intent can be sent straight to the store app when
 * it is installed.
 */
private const val PACKAGE_NAME_GOOGLE_PLAY_STORE = "com.android.vending"

private const val TAG = "CommonUtil"
/**
 * These two markers wrap the link part of a text for setTextWithLink and are removed before
 * display.
 */
private const val LINK_FLAG_START = "["
private const val LINK_FLAG_END = "]"

private const val TEAM_EMAIL = "feedback@mail.example"

private const val INTERNATIONAL_APP_NAME = "File Recovery"

/**
 * A dialog already added under the same tag is left as it is, so repeated calls show only one
 * copy. IllegalStateException, which show throws once the manager's state has been saved, is
 * logged instead of thrown.
 */
fun DialogFragment.showIfNotExist(fragmentManager: FragmentManager, tag: String) {
    if (fragmentManager.findFragmentByTag(tag) == null) {
        try {
            show(fragmentManager, tag)
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Failed to show dialog: $tag", e)
        }
    }
}

/**
 * Does nothing when the tag is missing or belongs to a fragment that is not a DialogFragment.
 * dismissAllowingStateLoss lets this run after the state has been saved.
 */
fun dismissIfExist(fragmentManager: FragmentManager, tag: String) {
    var dialogFragment: DialogFragment? = null
    val fragment = fragmentManager.findFragmentByTag(tag)
    if (fragment is DialogFragment) {
        dialogFragment = fragment
    }
    dialogFragment?.dismissAllowingStateLoss()
}

/**
 * An Application context is not an Activity, so it needs FLAG_ACTIVITY_NEW_TASK to start an
 * activity. Any exception from the start, not just ActivityNotFoundException, is logged and
 * swallowed.
 */
fun Context.startActivitySafely(intent: Intent) {
    if (this is Application) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Log.e(TAG, "Failed to start activity", e)
    }
}

/**
 * The ViewModel is kept in this activity's ViewModelStore, so later calls for the same class
 * return the same instance. The factory passes the Application to the constructor.
 */
fun <T : AndroidViewModel> ComponentActivity.obtainAndroidViewModel(androidViewModelClass: Class<T>): T {
    val factory = ViewModelProvider.AndroidViewModelFactory(application)
    return ViewModelProvider(this, factory).get(androidViewModelClass)
}

fun <T : ViewModel> ComponentActivity.obtainViewModel(viewModeClass: Class<T>): T {
    return ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(viewModeClass)
}

/**
 * A null closeable is skipped. Only IOException is swallowed; other exceptions still reach the
 * caller.
 */
fun closeQuietly(closeable: Closeable?) {
    try {
        closeable?.close()
    } catch (ignore: IOException) {
    }
}

fun showToast(context: Context, msg: String, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(context, msg, duration).show()
}

fun showToast(context: Context, @StringRes msg: Int, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(context, msg, duration).show()
}

fun sendEmailToTeam(context: Context) {
    val now = Date()
    val sdf = SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US)
    val time = sdf.format(now)
    // The subject holds the app name, the version and the local time to the second, and the body
    // is the footer from getEmailContentTail.
    val intent = getEmailIntent(
        TEAM_EMAIL,
        "[ $INTERNATIONAL_APP_NAME  ][ 1.0.5 ] [ $time  ]",
        getEmailContentTail()
    )
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e(TAG, "Failed to send email to team", e)
    }
}

/**
 * The address is both the recipient and the cc. Subject and body are URI-encoded so spaces and
 * brackets survive in the mailto URI. The body parameter is left out when content is null or
 * empty.
 */
private fun getEmailIntent(emailTo: String, title: String, content: String?): Intent {
    var url = "mailto:$emailTo?cc=$emailTo&subject=" + Uri.encode(title)
    if (!content.isNullOrEmpty()) {
        url += "&body=" + Uri.encode(content)
    }
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse(url)
    return emailIntent
}

/**
 * Footer built from the OS release, the device model, the default locale as language_country (for
 * example en_US), the app name and the version, separated by <br/> tags.
 */
private fun getEmailContentTail(): String {
    return "<br/><br/><br/><br/><br/><br/>********************<br/>Platform: " +
        "${Build.VERSION.RELEASE}@${Build.MODEL}<br/>Language: " +
            "${Locale.getDefault().language}_${Locale.getDefault().country}" +
        "<br/>App: $INTERNATIONAL_APP_NAME<br/>Version: 1.0.5" +
        "<br/>********************"
}

/**
 * Unlike sendEmailToTeam, this wraps the intent in a chooser titled with the app name and does not
 * catch a failed start.
 */
fun sendFeedbackEmail(context: Context) {
    val now = Date()
    val sdf = SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.US)
    val time = sdf.format(now)
    val subject = "[ $INTERNATIONAL_APP_NAME ][ 1.0.5 ] [ $time  ]"
    val content = getEmailContentTail()

    val uriText = ("mailto:$TEAM_EMAIL?cc=$TEAM_EMAIL" +
            "&subject=" + Uri.encode(subject) +
            "&body=" + Uri.encode(content))
    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse(uriText))

    context.startActivity(
        Intent.createChooser(
            emailIntent,
            context.getString(R.string.app_name)
        )
    )
}

fun goToMarket(
    context: Context,
    packageName: String,
    preferGooglePlay: Boolean,
    source: String? = null,
    medium: String? = null,
    campaign: String? = null
) {
    // The market: scheme is tried first. The https Play URL is tried only when no app took the
    // market: URL, and the toast appears only when both attempts fail.
    var success = openMarketUrl(
        context,
        marketUrl(PromotionUrlType.Market, packageName, source, medium, campaign),
        preferGooglePlay
    )
    if (!success) {
        success = openMarketUrl(
            context,
            marketUrl(PromotionUrlType.GooglePlay, packageName, source, medium, campaign),
            preferGooglePlay
        )
    }
    if (!success) {
        showToast(context, R.string.toast_open_android_market_failed)
    }
}

/**
 * Returns true as soon as one startActivity call succeeds. With preferGooglePlayStore set and the
 * store installed, the intent is pinned to the store package; if that fails, a fresh intent
 * without the package lets any handler open the URL.
 */
private fun openMarketUrl(context: Context, url: String, preferGooglePlayStore: Boolean): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    var marketApp: String? = null
    if (preferGooglePlayStore) {
        if (isAppInstalled(context, PACKAGE_NAME_GOOGLE_PLAY_STORE)) {
            marketApp = PACKAGE_NAME_GOOGLE_PLAY_STORE
        }
    }
    if (marketApp != null) {
        intent.setPackage(marketApp)
        try {
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            // Fall back to any app that can handle the URL
            try {
                val defaultIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                if (context !is Activity) {
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(defaultIntent)
                return true
            } catch (e1: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    } else {
        try {
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
    return false
}

private fun marketUrl(type: PromotionUrlType, pkgName: String, source: String?, medium: String?, campaign: String?): String {
    return (if (type == PromotionUrlType.GooglePlay) "https://play.google.com/store/apps/details?id=" else "market://details?id=") +
            pkgName + "&referrer=utm_source%3D" + "$source%26utm_medium%3D$medium%26utm_campaign%3D$campaign"
}

/**
 * Returns false when there is no PackageManager or the lookup throws NameNotFoundException, and
 * true otherwise. A null name is replaced before the lookup.
 */
fun isAppInstalled(context: Context, packageName: String?): Boolean {
    val pm = context.applicationContext.packageManager ?: return false
    return try {
        pm.getPackageInfo(packageName ?: "", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Shows [text] in [textView], turning the part between "[" and "]" into a clickable link.
 */
fun setTextWithLink(
    context: Context, textView: TextView, text: String, linkTextColor: Int,
    onLinkClickListener: View.OnClickListener?
) {
    val linkStartIndex = text.indexOf(LINK_FLAG_START)
    // minus one because the start flag is removed before the end flag
    val linkEndIndex = text.indexOf(LINK_FLAG_END) - 1
    // Falls back to plain text when there is no "[", no "]", or the "]" comes too early. For "Read
    // [terms] now" the start is 5 and the end is 11 − 1 = 10, which is exactly where "terms" ends
    // in "Read terms now".
    if (linkStartIndex < 0 || linkStartIndex >= linkEndIndex) {
        textView.text = text
        return
    }
    // Every bracket is removed, but only the first bracketed part gets the span.
    val content = text.replace(LINK_FLAG_START, "").replace(LINK_FLAG_END, "")
    val spannableString = SpannableString(content)
    spannableString.setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            onLinkClickListener?.onClick(widget)
            // Resetting the selection clears the highlight that LinkMovementMethod leaves on the
            // clicked text.
            Selection.setSelection(spannableString, 0)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = linkTextColor
        }
    }, linkStartIndex, linkEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.text = spannableString
    // A transparent highlight hides the press colour over the link.
    textView.highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
}

/**
 * Splits a duration by taking out whole hours, then whole minutes, then whole seconds, and drops
 * the leftover milliseconds. For example, 3,725,000 ms gives 1 h, leaves 125,000, gives 2 min,
 * leaves 5,000, and gives 5 s, so the result is "01", "02", "05". Each field is zero-padded to two
 * digits, and a value over 99 keeps all its digits.
 */
fun formatTime(milliseconds: Long): TimeInfo {
    var hours: Long = 0
    var minutes: Long = 0
    var seconds: Long = 0
    var remainder = milliseconds
    if (remainder >= (1000 * 60 * 60)) {
        hours = remainder / (1000 * 60 * 60)
        remainder -= hours * (1000 * 60 * 60)
    }

    if (remainder >= (1000 * 60)) {
        minutes = remainder / (1000 * 60)
        remainder -= minutes * (1000 * 60)
    }

    if (remainder >= 1000) {
        seconds = remainder / 1000
    }

    return TimeInfo(
        "%1\$02d".format(hours),
        "%1\$02d".format(minutes),
        "%1\$02d".format(seconds)
    )
}
