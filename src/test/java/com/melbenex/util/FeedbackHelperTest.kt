/*
 * Drives both contact-us paths from the app's dialogs through to what they send. With Freshdesk
 * feedback turned on by the served remote config, a failed-order dialog leads to the feedback
 * screen; there a type, text, contact and a phone image are entered and submitted, and the test
 * reads the ticket the stub server stored. With the config replaced by an empty one, an
 * invalid-key dialog leads to a type list and then an email chooser. That chooser's intent carries
 * the support address, a subject and a content URI for the log zip.
 */
package com.melbenex.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.test.core.app.ApplicationProvider
import com.melbenex.R
import com.melbenex.data.remote.sp.RemoteConfigController
import com.melbenex.feature.main.MainActivity
import com.melbenex.feature.purchase.ProUpgradeActivity
import com.melbenex.testing.LocalServer
import com.melbenex.ui.dialogfragment.DialogFragments
import com.welvelix.common.remoteconfig.AppRemoteConfigController
import com.welvelix.common.runtimepermissionguide.ui.RuntimePermissionRequestActivity
import com.welvelix.feedback.ui.activity.FeedbackActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class FeedbackHelperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Idling before the click lets the dialog fragment's show transaction run, so getLatestDialog
     * returns it. Idling after the click lets whatever the button posts, such as an activity start
     * or a new fragment, happen before the caller checks for it.
     */
    private fun clickContactUs() {
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads entry names until nextEntry returns null, which gives every path in the archive in
     * order. The stream is consumed, so each call needs a fresh one.
     */
    private fun zipEntries(zip: InputStream) = ZipInputStream(zip).use { generateSequence { it.nextEntry?.name }.toList() }

    @Test
    fun contactUsWithFreshdeskOnSendsATicketWithTheLogZipAndTheImage() {
        // remote_config.json turns FreshDeskFeedbackEnabled on
        LocalServer.await { RemoteConfigController.isFreshdeskFeedbackEnabled() }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ProUpgradeActivity.start(host)
        // ProUpgradeActivity.start only records an intent on the host; building the activity from
        // that recorded intent runs it with the extras that start gave it.
        val upgrade = Robolectric.buildActivity(ProUpgradeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        ProUpgradeActivity.ConfirmOrderFailedDialogFragment.newInstance(400100).showSafely(upgrade, "ConfirmOrderFailedDialogFragment")
        clickContactUs()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(upgrade).nextStartedActivity).setup().get()

        // the first type ("Files are lost"), the text and the contact
        feedback.findViewById<ViewGroup>(R.id.ll_feedback_type_options).getChildAt(0).performClick()
        feedback.findViewById<EditText>(R.id.et_content).setText("The recovered photos do not open.")
        feedback.findViewById<EditText>(R.id.et_contact_method).setText("user@example.com")

        // an image from the phone: the add tile asks for the storage permission first
        val photo = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg")
        photo.parentFile!!.mkdirs()
        // Only a few bytes are written. The test later compares them byte for byte with the stored
        // attachment, so nothing else about the content matters.
        photo.writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()))
        feedback.findViewById<ViewGroup>(R.id.v_attach_images).getChildAt(0).findViewById<View>(R.id.iv_attachment_image).performClick()
        val request = Robolectric.buildActivity(RuntimePermissionRequestActivity::class.java, shadowOf(feedback).nextStartedActivity).setup().get()
        // The request code and permission array come from the activity's own request, so the
        // result passed below is matched to that request as the platform would match it.
        val asked = shadowOf(request).lastRequestedPermission
        // The permission is granted in the shadow first, so that any later permission check agrees
        // with the granted result passed next.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        val chooser = shadowOf(feedback).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        shadowOf(feedback).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The row has two children after one image is picked; child 0 was the tile that was
        // clicked to add it.
        assertEquals(2, feedback.findViewById<ViewGroup>(R.id.v_attach_images).childCount)

        val tickets = LocalServer.server().getDataFile("tickets")
        // The tickets folder in the server's data copy may hold tickets from earlier tests, so it
        // is removed first; single() below then finds only this submit's ticket.
        tickets.deleteRecursively()
        feedback.findViewById<View>(R.id.btn_submit).performClick()
        LocalServer.await { feedback.isFinishing }

        val ticketDir = tickets.listFiles()!!.single()
        val ticket = JSONObject(File(ticketDir, "ticket.json").readText())
        // The subject carries the app name, version 1.0.5, a date-time, the chosen type tag and a
        // tag for the dialog it came from. The email path's subject differs from it by an extra
        // number field and has no dialog tag.
        assertTrue(ticket.getString("subject"), ticket.getString("subject").matches(
            Regex("""\[MelbeNex]\[1\.0\.5]\[[0-9/:-]+]\[FileLost] - \[License_Problem_3rdParty]""")))
        assertTrue(ticket.getString("description").startsWith("The recovered photos do not open.<br/>"))
        assertEquals("user@example.com", ticket.getString("email"))
        val attachments = File(ticketDir, "attachments")
        // The log archive's name is known only by its prefix and suffix, so it is picked out of
        // the attachments by those.
        val zip = attachments.listFiles()!!.single { it.name.startsWith("logs_") && it.name.endsWith(".zip") }
        assertTrue(".extra_info/device_info.log" in zipEntries(zip.inputStream()))
        assertTrue(zipEntries(zip.inputStream()).any { it.startsWith("logs/") })
        assertArrayEquals(photo.readBytes(), File(attachments, "IMG_1.jpg").readBytes())
    }

    @Test
    fun contactUsWithFreshdeskOffSendsAnEmailWithTheLogZip() {
        LocalServer.await { RemoteConfigController.isFreshdeskFeedbackEnabled() }
        // Serving an empty config under the new version tag 2 makes the app replace the one it
        // had, and the await below then sees Freshdesk feedback turned off.
        LocalServer.setRemoteConfig("2", "{}")
        AppRemoteConfigController.getInstance().refresh()
        LocalServer.await { !RemoteConfigController.isFreshdeskFeedbackEnabled() }
        // one email app on the phone
        val mail = ComponentName("com.example.mail", "com.example.mail.ComposeActivity")
        // Registering one activity for ACTION_SEND with message/rfc822 gives the app a single
        // email target, which the test then expects as the explicit component of the wrapped
        // intent.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND, "message/rfc822").apply { addCategory(Intent.CATEGORY_DEFAULT) })

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        DialogFragments.ProKeyInvalidDialogFragment.newInstance().showSafely(main, "ProKeyNotAllowedDialogFragment")
        clickContactUs()
        val types = (main.supportFragmentManager.findFragmentByTag("ChooseFeedbackTypeDialogFragment") as DialogFragment)
            .requireView().findViewById<ListView>(R.id.lv_app_list)
        // performItemClick needs the row view, so the view is made from the adapter. Position 0 is
        // the first type, which shows up as FileLost in the subject.
        types.performItemClick(types.adapter.getView(0, null, types), 0, 0)

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals(mail, email.component)
        assertArrayEquals(arrayOf("feedback@support.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val subject = email.getStringExtra(Intent.EXTRA_SUBJECT)!!
        assertTrue(subject, subject.matches(Regex("""\[MelbeNex]\[1\.0\.5]\[\d+]\[[0-9/:-]+]\[FileLost]""")))
        val log = email.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The log zip is shared through the library's provider with read permission granted. Its
        // display name is then used to find the zip file in the external files folder.
        assertEquals(app.packageName + ".core.fileProvider", log.authority)
        assertTrue(email.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val name = app.contentResolver.query(log, null, null, null, null)!!.use { it.moveToFirst(); it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)) }
        assertTrue(".extra_info/device_info.log" in zipEntries(File(app.getExternalFilesDir(null), name).inputStream()))
    }
}
