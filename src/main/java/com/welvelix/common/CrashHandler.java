/*
 * Installs itself as the default uncaught-exception handler and appends each crash's stack trace
 * to a log file. It then passes the crash on to the handler that was the default before. init must
 * be called for any of this to happen; it saves the previous default before replacing it, so that
 * chain is kept.
 */
package com.welvelix.common;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("241D0E17372F17090B03012D"));

    private String mCrashLogPath;

    private static Thread.UncaughtExceptionHandler sOldHandler;

    private static CrashHandler gInstance;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (gInstance == null) {
            synchronized (CrashHandler.class) {
                if (gInstance == null) {
                    gInstance = new CrashHandler();
                }
            }
        }
        return gInstance;
    }

    public void init(String crashLogPath) {
        mCrashLogPath = crashLogPath;

        sOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(@NonNull Thread t, Throwable e) {
        try {
            Writer stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String time = simpleDateFormat.format(new Date(System.currentTimeMillis()));
            // Each entry is the local time between equals-sign banners, followed by the full stack
            // trace and a closing rule. This keeps repeated crashes appended to one file
            // separable.
            String log = "==== " + time + " ====\n" + stringWriter.toString() + "=============================\n";

            // With no path set nothing is written, but the crash is still forwarded below.
            if (!TextUtils.isEmpty(mCrashLogPath)) {
				FileUtils.saveToFile(log, new File(mCrashLogPath), true);
            }
        } catch (Exception ex) {
            gDebug.e(ex.getMessage(), ex);
        }

        sOldHandler.uncaughtException(t, e);
    }
}
