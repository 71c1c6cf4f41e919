// Stand-in for Google Play Licensing (LVL) LicenseChecker (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * There is no Play licence service here, so every check is refused: the callback gets
 * {@code dontAllow(Policy.NOT_LICENSED)}. It never allows. As in LVL, the answer comes on the
 * checker's own background thread.
 */
public class LicenseChecker {

    private final HandlerThread mThread;
    private final Handler mHandler;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mThread = new HandlerThread("background thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /**
     * Stops the background thread; no answer comes after this.
     */
    public synchronized void onDestroy() {
        mThread.quit();
    }
}
