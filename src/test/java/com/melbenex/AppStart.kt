package com.melbenex

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of a start: what Android and the user do around the app. Tests and [AppStart] use it.
 */
object Host {

    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Activity {
        // the phone's shared storage: Robolectric lists no external volume of its own
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("emulated-0").toPath())
        // Robolectric has no Settings app: its all-files-access page is registered here
        shadowOf(app.packageManager).apply {
            val page = ComponentName("com.android.settings", "AllFilesAccess")
            addActivityIfNotPresent(page)
            addIntentFilterForActivity(page, IntentFilter(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                addDataScheme("package")
            })
        }
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Lets the app run by itself: the main looper idles past its delays. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    /** Creates the activity an intent names and brings it to the screen (its delays still to come). */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The activity that [activity] started last, brought to the screen; [activity] is paused first, as Android does. */
    fun next(activity: Activity): Activity {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        return start(shadowOf(activity).nextStartedActivity)
    }

    /** The user agrees to the consent dialog and allows what the app asks for next, up to the screen it opens. */
    fun agreeAndAllow(splash: Activity): Activity {
        dialog(splash)!!.dialog!!.findViewById<View>(R.id.btn_authorize).performClick()
        idle()
        allowPermissions(splash)
        allowAllFilesAccess(splash)
        return next(splash).also { idle() }
    }

    fun dialog(activity: Activity): DialogFragment? =
        (activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()

    /** The user answers the permission dialog that the app asked for: allow. */
    fun allowPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
    }

    /** The user turns on all-files access on the settings page the app opened, and goes back. */
    fun allowAllFilesAccess(activity: Activity) {
        val page = shadowOf(activity).nextStartedActivityForResult ?: return
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        idle()
    }

    /** The texts on screen under [view], in order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the activity's window, and the dialog's window over it, into a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog(activity)?.dialog?.window?.decorView?.let {
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.translate((decor.width - it.width) / 2f, (decor.height - it.height) / 2f)
            it.draw(canvas)
        }
        file.parentFile!!.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * The README's start (`mvn test -Dstart`, the pom's `start` profile): starts the app from its launcher,
 * prints the screen and saves it as a PNG; `-Dstart=agree` agrees to the consent dialog and allows the
 * storage permissions, up to the main screen. The normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val dir = File(System.getProperty("start.dir", "target/start"))
        var activity = Host.launch()
        Host.idle()
        if (System.getProperty("start") == "agree") activity = Host.agreeAndAllow(activity)
        val dialog = Host.dialog(activity)?.dialog
        println("Shown: " + activity.javaClass.name)
        println("Texts: " + Host.texts(activity.window.decorView))
        dialog?.let { println("Dialog: " + Host.texts(it.window!!.decorView)) }
        val png = File(dir, activity.javaClass.simpleName + ".png")
        Host.screenshot(activity, png)
        println("Screenshot: " + png.absolutePath)
    }
}
