/*
 * Debug logging for timing: while sEnabled is true, it tags each message and appends the
 * milliseconds since the previous such message. One static timestamp is shared by all callers.
 */
package com.melbenex.util;

import android.os.SystemClock;

import com.welvelix.common.ThLog;

public class Log4PeriodAnalysis {

    public static volatile boolean sEnabled = false;

    private static long gLastLogTime = 0;

    public static void d(ThLog gDebug, String message) {
        if (!sEnabled) {
            return;
        }
        String msg;
        // The first message carries no interval, because no earlier time has been recorded yet.
        if (gLastLogTime > 0) {
            msg = message + "[" + (SystemClock.elapsedRealtime() - gLastLogTime) + "]";
        } else {
            msg = message;
        }
        gDebug.d("[PeriodAnalysis] " + msg);
        gLastLogTime = SystemClock.elapsedRealtime();
    }
}
