/*
 * Opens FeedbackActivity the way the app does, through startFeedbackActivity from a plain host
 * activity. The tests cover the checks made before a ticket is sent, the list of types and the
 * draft kept between openings. Tickets go to the local server and are counted by requests on
 * FreshdeskTicketHandler.PATH. Feedback results are read from the analytics log in the files
 * folder. The draft test points the ticket URL first at a path the server does not serve, then at
 * the ticket handler, and waits for each answer with LocalServer.await.
 */
package com.welvelix.feedback.ui.activity

import android.app.Activity
import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melbenex.testing.LocalServer
import com.welvelix.common.FreshdeskApi
import com.welvelix.feedback.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.json.JSONObject
import stubserver.FreshdeskTicketHandler
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = LocalServer.server()

    /**
     * The intent is taken from the host's shadow, so the activity gets exactly the extras that
     * startFeedbackActivity put on it. The controller is returned so a test can drive the
     * activity's lifecycle.
     */
    private fun open(type: String?): ActivityController<FeedbackActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        FeedbackActivity.startFeedbackActivity(host, type)
        return Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun FeedbackActivity.text(id: Int) = findViewById<EditText>(id).text.toString()

    private fun FeedbackActivity.write(content: String, contact: String) {
        findViewById<EditText>(R.id.et_content).setText(content)
        findViewById<EditText>(R.id.et_contact_method).setText(contact)
    }

    /**
     * Returns the latest toast, where each refusal or result shows. If the click showed no toast,
     * this is an earlier one.
     */
    private fun FeedbackActivity.submit(): String? {
        findViewById<View>(R.id.btn_submit).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun FeedbackActivity.types() = findViewById<ViewGroup>(R.id.ll_feedback_type_options)

    /**
     * One entry per type row, true where that row's radio button is checked.
     */
    private fun FeedbackActivity.checkedTypes() = types().run {
        (0 until childCount).map { getChildAt(it).findViewById<RadioButton>(R.id.rb_selected_feedback_type).isChecked }
    }

    /**
     * Counts every recorded request that contains the ticket path, whatever the answer was.
     */
    private fun ticketsSent() = server.requests.count { FreshdeskTicketHandler.PATH in it }

    /** The results of the feedback events that reached the analytics log. */
    private fun trackedResults() = File(app.filesDir, "umeng_events.log").readLines().map(::JSONObject)
        .filter { it.getString("name") == "feedback" }.map { it.getJSONObject("params").getString("result") }

    @Test
    fun shortContentAndAMissingOrWrongContactAreRefused() {
        val feedback = open("Other").get()
        // 9 characters once trimmed
        feedback.write("   too short   ", "user@example.com")
        // The minimum of 10 is formatted into the message, and the trimmed 9 characters fall one
        // short of it.
        assertEquals(app.getString(R.string.toast_too_less_feedback_content, 10), feedback.submit())
        // "Ten chars!" is exactly 10 characters, so the content passes and the blank contact is
        // refused next.
        feedback.write("Ten chars!", "  ")
        assertEquals(app.getString(R.string.toast_empty_contact_method), feedback.submit())
        // A non-blank contact that the activity does not accept gets the incorrect-contact message
        // rather than the empty one.
        feedback.write("Ten chars!", "user at example")
        assertEquals(app.getString(R.string.toast_incorrect_contact_method), feedback.submit())
        // None of the three refusals reached the server, and the activity stays open for another
        // try.
        assertEquals(0, ticketsSent())
        assertFalse(feedback.isFinishing)
    }

    @Test
    fun theAppsTypesAreListedAndOneMustBeChosen() {
        val feedback = open(null).get()
        // With no type asked for, the four types appear in this order: file lost, app crash,
        // suggestion, other.
        assertEquals(listOf(R.string.file_lost, R.string.app_crash, R.string.suggestion, R.string.other_issue).map(app::getString),
            feedback.types().run { (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.tv_feedback_type_name).text.toString() } })
        assertEquals(listOf(false, false, false, false), feedback.checkedTypes())
        feedback.write("The recovered photos do not open.", "user@example.com")
        assertEquals(app.getString(R.string.toast_no_feedback_type_selected), feedback.submit())
        assertEquals(0, ticketsSent())

        // Clicking the row itself, not its radio button, checks the second type alone.
        feedback.types().getChildAt(1).performClick()
        assertEquals(listOf(false, true, false, false), feedback.checkedTypes())
        // a type asked for by its id, in any case, comes chosen
        assertEquals(listOf(false, false, false, true), open("other").get().checkedTypes())
    }

    @Test
    fun theDraftIsKeptUntilItIsSent() {
        val first = open("Other")
        first.get().write(" The recovered photos do not open. ", "user@example.com")
        // Destroying the first activity without sending keeps the text for the next opening.
        first.pause().stop().destroy()
        val second = open("Other")
        val feedback = second.get()
        // The draft comes back trimmed: the leading and trailing spaces typed above are gone.
        assertEquals("The recovered photos do not open.", feedback.text(R.id.et_content))
        assertEquals("user@example.com", feedback.text(R.id.et_contact_method))

        // the desk answers an error: the text stays
        FreshdeskApi.setTicketsUrl(server.address + "/api/v2/missing")
        // The send to the unserved path fails, so the toast awaited below is the failure message.
        feedback.submit()
        LocalServer.await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_fail_to_feedback) }
        assertFalse(feedback.isFinishing)
        assertEquals("The recovered photos do not open.", feedback.text(R.id.et_content))
        // Each attempt logs one feedback event, so the list grows by one result per submit.
        assertEquals(listOf("failure"), trackedResults())

        FreshdeskApi.setTicketsUrl(server.address + FreshdeskTicketHandler.PATH)
        feedback.submit()
        // A successful send finishes the activity; the success toast is checked once it is
        // finishing.
        LocalServer.await { feedback.isFinishing }
        assertEquals(app.getString(R.string.toast_success_to_feedback), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("failure", "success"), trackedResults())
        // After the successful send the draft is cleared, so a new opening starts with both fields
        // empty.
        second.pause().stop().destroy()
        val third = open("Other").get()
        assertEquals("", third.text(R.id.et_content))
        assertEquals("", third.text(R.id.et_contact_method))
    }
}
