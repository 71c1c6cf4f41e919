/*
 * Checks the web screen on Robolectric's WebView shadow. The URL given to WebActivity.start is
 * loaded, a followed link loads in the same view, and a pull gesture on the swipe container leads
 * to a reload. Every load is read from the shadow's lastLoadedUrl. The activity is built from the
 * intent that start records, and only a link request and the touch stream are faked.
 */
package com.melbenex.feature.web

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melbenex.R
import com.melbenex.feature.setting.about.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    /**
     * Describes a main-frame GET tapped by the user, with no headers, which is all
     * shouldOverrideUrlLoading is given here.
     */
    private class Link(private val uri: Uri) : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showsTheUrlKeepsLinksInsideAndReloadsItOnPull() {
        val caller = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        WebActivity.start(caller, "https://policy.example/page")
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val container = web.findViewById<SwipeRefreshLayout>(R.id.srl_web_container)
        val view = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<WebView>().single()
        assertEquals("https://policy.example/page", shadowOf(view).lastLoadedUrl)

        // true means the client handled the link itself, and the next assertion shows it did so by
        // loading the link into this view.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, Link(Uri.parse("https://policy.example/next"))))
        assertEquals("https://policy.example/next", shadowOf(view).lastLoadedUrl)

        // A pull down the page starts the refresh...
        val t = SystemClock.uptimeMillis()
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        // Thirteen moves from y=60 to y=1260 in 100-pixel steps, after a down at y=10, make a pull
        // long enough that the refresh has started by the up event.
        for (y in 60..1260 step 100) container.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100f, 1260f, 0))
        assertTrue(container.isRefreshing)
        // ...and the end of the spinner's view animation calls the listener; Robolectric runs no view
        // animation to its end, so it is called here as that end does.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(container) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The reload uses the starting URL, not the link followed since.
        assertEquals("https://policy.example/page", shadowOf(view).lastLoadedUrl)
    }
}
