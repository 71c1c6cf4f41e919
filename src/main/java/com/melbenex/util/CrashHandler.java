/*
 * Writes uncaught exceptions to a crash log file, then passes each one on to the handler that was
 * installed before. init() must run so that the previous default handler is saved and this
 * singleton becomes the process-wide default. After that, each crash appends a timestamped stack
 * trace, with a closing separator line, to a file in the LogManager log folder, and then calls the
 * saved handler.
 */
package com.melbenex.util;

import android.text.TextUtils;

import com.welvelix.common.AppContext;
import com.welvelix.common.ThLog;
import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("241D0E17372F17090B03012D"));
    private static final String CRASH_FILE_NAME = "MelbeNex_Crash.log";

    /**
     * Created lazily in getInstance using double-checked locking.
     */
    private static CrashHandler gInstance;

    //系统默认的UncaughtException处理类
    private static Thread.UncaughtExceptionHandler sOldHandler;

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

    public void init() {
        // The previous handler is captured before it is replaced, because uncaughtException
        // forwards every crash to it.
        sOldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // Any failure while building or writing the log is caught and logged, so the crash still
        // reaches the saved handler below.
        try {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            String contentDetail = stringWriter.toString();

            String logContent = String.format("==== %s ====\n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()).format(new Date(System.currentTimeMillis())));

            logContent += contentDetail + "=============================\n";

            if (!TextUtils.isEmpty(CRASH_FILE_NAME)) {
                FileUtils.saveToFile(logContent, new File(LogManager.getLogFilesFolderPath(AppContext.get()),
                        CRASH_FILE_NAME), true);
            }
        } catch (Exception ee) {
            gDebug.e(ee.getMessage(), ee);
        }
        sOldHandler.uncaughtException(t, e);
    }
}
