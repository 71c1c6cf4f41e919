/*
 * Keeps the Application and a Handler in static fields so any code can reach a Context or post
 * work without holding its own reference. set must run before either runOnMainUiThread method,
 * because the handler stays null until then.
 */
package com.welvelix.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

public class AppContext {

    private static Application gApplication;
    private static Handler gMainUiThreadHandler;

    public static Context get() {
        return gApplication;
    }

    public static Application getApplication() {
        return gApplication;
    }

    public static void set(Application application) {
        gApplication = application;
        // A no-argument Handler binds to the looper of the calling thread, so set has to be called
        // on the main thread for posts to run there.
        gMainUiThreadHandler = new Handler();
    }

    public static void runOnMainUiThread(Runnable runnable) {
        gMainUiThreadHandler.post(runnable);
    }

    public static void runOnMainUiThread(Runnable runnable, long delayMillis) {
        gMainUiThreadHandler.postDelayed(runnable, delayMillis);
    }
}
