/*
 * Drives MarketUrlRedirectActivity under Robolectric by calling its web view client's
 * onPageStarted by hand, because the web view loads nothing. setUp starts the activity with a
 * promotion link and an app name, then takes the web view as the first child of the content frame.
 * One test follows a redirect to a market URL and expects a view intent aimed at the Play Store
 * package. The other stays on a web page and expects a view intent with no package, but only after
 * enough idle time.
 */
package com.welvelix.common.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.welvelix.common.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MarketUrlRedirectActivityTest {

    /** A promotion link that redirects to the store; the web view here loads nothing from it. */
    private static final String PROMOTION_URL = "https://promo.example/app?c=1";

    private final Application app = ApplicationProvider.getApplicationContext();
    private MarketUrlRedirectActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // The store icon breathes for as long as the dialog is shown: frames only come when asked
        ShadowChoreographer.setPaused(true);
        // The app name passed here is the one the first test reads back from the dialog title.
        Intent intent = new Intent(app, MarketUrlRedirectActivity.class)
                .putExtra(MarketUrlRedirectActivity.INTENT_KEY_URL, PROMOTION_URL)
                .putExtra(MarketUrlRedirectActivity.INTENT_KEY_APP_NAME, "Files");
        activity = Robolectric.buildActivity(MarketUrlRedirectActivity.class, intent).setup().get();
        // The cast assumes the web view is the first child added to android.R.id.content.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The client is taken from the shadow so the tests can feed page starts to it directly.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void theStoreUrlTheLinkLeadsToOpensInThePlayStore() {
        assertEquals(PROMOTION_URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Files", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        // The package manager only knows the Play Store once this package is installed, and that
        // happens before any market URL arrives.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = MarketUrlRedirectActivity.PKG_NAME_PLAY_STORE;
        shadowOf(app.getPackageManager()).installPackage(playStore);

        client.onPageStarted(webView, PROMOTION_URL, null);
        // The market: URL follows the promotion URL with no idle time between them, yet the store
        // intent is already started when checked.
        client.onPageStarted(webView, "market://details?id=com.example.app", null);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.app"), store.getData());
        assertEquals(MarketUrlRedirectActivity.PKG_NAME_PLAY_STORE, store.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkThatStaysOnAWebPageOpensThatPageInTheBrowser() {
        client.onPageStarted(webView, PROMOTION_URL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        client.onPageStarted(webView, "https://promo.example/landing", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Six idle seconds have passed since the first page start, three of them since the landing
        // page started, and nothing has been started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // One more second brings the browser intent. The timer therefore fires between 6 and 7
        // seconds after the first start, or between 3 and 4 after the landing page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://promo.example/landing"), browser.getData());
        // A null package leaves the choice of app to the system, unlike the Play Store intent in
        // the other test.
        assertNull(browser.getPackage());
        assertTrue(activity.isFinishing());
    }
}
