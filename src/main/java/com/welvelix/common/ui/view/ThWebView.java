package com.welvelix.common.ui.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The library's WebView, made in code.
 */
public class ThWebView extends WebView {

    public ThWebView(Context context) {
        super(context);
    }
}
