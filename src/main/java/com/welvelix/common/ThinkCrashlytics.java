/*
 * Lazily created singleton that holds one crash-report handler and passes exceptions to it. The
 * first init call fixes the handler, and later calls only log an error. Exceptions passed to
 * logException before init are dropped without notice.
 */
package com.welvelix.common;

public class ThinkCrashlytics {

    private static final ThLog gDebug = ThLog.fromClass(ThinkCrashlytics.class);

    private static ThinkCrashlytics gInstance;
    private CrashlyticsHandler mCrashlyticsHandler;

    public interface CrashlyticsHandler {
        void logException(Throwable throwable);
    }

    public void init(CrashlyticsHandler crashlyticsHandler) {
        if (mCrashlyticsHandler == null) {
            mCrashlyticsHandler = crashlyticsHandler;
        } else {
            gDebug.e("Avoid to call init() method multi times");
        }
    }

    public static ThinkCrashlytics getInstance() {
        if (gInstance == null) {
            synchronized (ThinkCrashlytics.class) {
                if (gInstance == null) {
                    gInstance = new ThinkCrashlytics();
                }
            }
        }
        return gInstance;
    }

    public void logException(Throwable throwable) {
        if (mCrashlyticsHandler != null) {
            mCrashlyticsHandler.logException(throwable);
        }
    }

}
