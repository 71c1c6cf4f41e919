/*
 * Checks the about screen by driving its list rows through Robolectric. Row 0 shows a version
 * string and starts nothing. Rows 1 and 2 each start the web screen, which the test then builds
 * from the captured intent to check the document it loads and that pull-to-refresh ends up
 * disabled.
 */
package com.melbenex.feature.setting.about

import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melbenex.R
import com.melbenex.feature.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun versionRowAndTheTwoDocumentsOpenedInTheWebPage() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val rows = about.findViewById<RecyclerView>(R.id.rv_about_function)
        // The !! fails the test if no view holder is bound at that adapter position, so the rows
        // must be laid out by setup().
        fun row(position: Int) = rows.findViewHolderForAdapterPosition(position)!!.itemView

        assertEquals("1.0.5", row(0).findViewById<TextView>(R.id.tv_about_function_item_extra).text.toString())
        row(0).performClick()
        // Each read of nextStartedActivity takes the intent off Robolectric's queue, so null here
        // means the version row's click started no activity.
        assertNull(shadowOf(about).nextStartedActivity)

        for ((position, url) in listOf(1 to "https://docs.example/doc/user-agreement", 2 to "https://docs.example/doc/privacy-policy")) {
            row(position).performClick()
            val intent = shadowOf(about).nextStartedActivity
            assertEquals(WebActivity::class.java.name, intent.component?.className)

            // The page is only asked for: no host is contacted here.
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            val container = web.findViewById<SwipeRefreshLayout>(R.id.srl_web_container)
            // single() fails unless the swipe container holds exactly one WebView among its
            // children.
            val view = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<WebView>().single()
            assertEquals(url, shadowOf(view).lastLoadedUrl)
            // These pages are opened without pull-to-refresh, once loaded (the engine's report).
            shadowOf(view).webViewClient.onPageFinished(view, url)
            assertFalse(container.isEnabled)
        }
    }
}
