package com.welvelix.common;

import okhttp3.OkHttpClient;

/**
 * Android 4.1 to 4.4 support TLS 1.2 but do not turn it on for new sockets. The app's minimum SDK
 * is 21 (Lollipop), where TLS 1.2 is on, so the builder is handed back as it is.
 */
public class OkHttpTls12 {

    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
        return builder;
    }
}
