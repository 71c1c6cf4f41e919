/*
 * Loads a URL in a hidden WebView to follow its redirect chain, shows a redirecting dialog
 * meanwhile, and then hands the final destination to another app before finishing. The
 * WebViewClient drives the flow. Each onPageStarted cancels the pending timer, then either opens a
 * Play Store URL at once or schedules opening the current URL after a quiet period.
 * onReceivedError opens the original URL instead. mOpenUrlAndExitRunnable is the shared pending
 * action, and finish removes it so it does not fire after the activity ends.
 */
package com.welvelix.common.ui.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvelix.common.ThLog;
import com.welvelix.common.ui.R;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.ui.view.SslSafeWebViewClient;
import com.welvelix.common.ui.view.ThWebView;
import com.welvelix.common.util.AndroidUtils;

public class MarketUrlRedirectActivity extends BaseActivity {
    public static final String INTENT_KEY_URL = "OriginalUrl";

    public static final String INTENT_KEY_APP_NAME = "AppName";

    /**
     * Defaults to true when absent; when true and the Play Store package is installed, market URLs
     * are sent to that package directly.
     */
    public static final String INTENT_KEY_IS_JUMP_PLAY_STORE_DEFAULT = "JumpPlayStoreDefault";

    public static final String PKG_NAME_PLAY_STORE = "com.android.vending";

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2A0E1D0F3A132315033D013B0E04020C1B253C131F11061B1D"));

    private Handler mHandler = new Handler();

    private WebView mWebView;
    /**
     * Pending open-and-finish action for the latest non-market page; null when nothing has been
     * scheduled.
     */
    private Runnable mOpenUrlAndExitRunnable;

    private String mUrl;
    private boolean mIsJumpPlayStoreDefault;

    private WebViewClient mWebViewClient = new SslSafeWebViewClient() {

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            gDebug.v("onPageStarted, url=" + url);

            // A new page start means the previous page redirected, so its pending action is
            // cancelled before deciding about this one.
            if (mOpenUrlAndExitRunnable != null) {
                mHandler.removeCallbacks(mOpenUrlAndExitRunnable);
                mOpenUrlAndExitRunnable = null;
            }

            if (!TextUtils.isEmpty(url) && (url.startsWith("market://details") ||
                    url.startsWith("https://play.google.com") ||
                    url.startsWith("http://play.google.com"))) {
                openMarketUrl(url);
                view.stopLoading();
                finish();
            } else {
                mOpenUrlAndExitRunnable = new Runnable() {
                    @Override
                    public void run() {
                        openNormalUrl(url);
                        finish();
                    }
                };
                // If no further redirect starts within 4 * 1000 = 4000 ms, the last started URL is
                // treated as the destination and opened externally.
                mHandler.postDelayed(mOpenUrlAndExitRunnable, 4 * DateUtils.SECOND_IN_MILLIS);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            gDebug.e("==> onReceivedError, url: " + failingUrl + ", description: " + description + ", errorCode: " + errorCode);

            // webView has error: net::ERR_UNKNOWN_URL_SCHEME, it can not handle market url,
            // but cannot open market url yet. Omit this error, will handle the url in onPageStarted.
            if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME && failingUrl.startsWith("market://")) {
                return;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    gDebug.e("Exception when open url", e);
                }

                view.stopLoading();
                if (mOpenUrlAndExitRunnable != null) {
                    mHandler.removeCallbacks(mOpenUrlAndExitRunnable);
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView stays GONE; it only follows redirects while the dialog is what the user
        // sees.
        mWebView = new ThWebView(this);
        mWebView.setVisibility(View.GONE);
        setContentView(mWebView);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        mWebView.setWebViewClient(mWebViewClient);

        mUrl = getIntent().getStringExtra(INTENT_KEY_URL);
        mWebView.loadUrl(mUrl);

        String appName = getIntent().getStringExtra(INTENT_KEY_APP_NAME);
        mIsJumpPlayStoreDefault = getIntent().getBooleanExtra(INTENT_KEY_IS_JUMP_PLAY_STORE_DEFAULT, true);

        // Dismissing this dialog calls dismissActivity from the fragment's onDismiss.
        UrlRedirectingDialogFragment.newInstance(appName).showSafely(this, "UrlRedirectingDialogFragment");
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Covers API levels 21 through 25 inclusive; on those levels the override configuration is
        // not passed to the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // Skip applying the override configuration on API 21 - 25
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    @Override
    protected void onDestroy() {
        // destroy releases the WebView's resources, and the field is cleared so the destroyed
        // instance is not reused.
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (mOpenUrlAndExitRunnable != null) {
            mHandler.removeCallbacks(mOpenUrlAndExitRunnable);
        }

        super.finish();
    }

    /**
     * With the Play Store installed and the flag set, the intent is pinned to that package. If
     * that launch fails, it retries without a package so any handler can take it. Otherwise any
     * handler is used, and a missing handler is only logged.
     */
    private void openMarketUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (AndroidUtils.isAppInstalled(this, PKG_NAME_PLAY_STORE) && mIsJumpPlayStoreDefault) {
            intent.setPackage(PKG_NAME_PLAY_STORE);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                gDebug.e("Exception when open url with Global", e);

                intent.setPackage(null);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e2) {
                    gDebug.e("Exception when open url", e2);
                }
            }
        } else {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                gDebug.e("Exception when open url", e);
            }
        }
    }

    private void openNormalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            gDebug.e("Exception when open url", e);
        }
    }

    /**
     * Shows the optional app name as its title and an icon that pulses while the dialog is
     * started.
     */
    public static class UrlRedirectingDialogFragment extends ThinkDialogFragment {

        private View mPlayStoreIcon;

        public static UrlRedirectingDialogFragment newInstance(String appName) {
            UrlRedirectingDialogFragment fragment = new UrlRedirectingDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("appName", appName);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            dismissActivity();
        }

        @Override
        public void onStart() {
            super.onStart();

            Animation breathingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.breath);
            // REVERSE combined with INFINITE repeats plays the breath animation forward then
            // backward without end; onStop clears it.
            breathingAnim.setRepeatMode(Animation.REVERSE);
            breathingAnim.setRepeatCount(Animation.INFINITE);
            // mPlayStoreIcon is set in onCreateDialog, which the DialogFragment lifecycle runs
            // before onStart.
            mPlayStoreIcon.startAnimation(breathingAnim);
        }

        @Override
        public void onStop() {
            mPlayStoreIcon.clearAnimation();
            super.onStop();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View dialogView = inflater.inflate(R.layout.dialog_market_url_redirect, null);

            mPlayStoreIcon = dialogView.findViewById(R.id.iv_icon);

            String appName = getArguments().getString("appName");

            ThinkDialogFragment.Builder builder = new ThinkDialogFragment.Builder(getActivity());
            // A null or empty name hides the title with INVISIBLE, which keeps its space in the
            // layout.
            if (!TextUtils.isEmpty(appName)) {
                builder.setTitle(getArguments().getString("appName"));
            } else {
                builder.setTitleVisibility(View.INVISIBLE);
            }
            builder.setView(dialogView);

            return builder.create();
        }
    }
}
