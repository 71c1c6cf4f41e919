/*
 * Adapts the XLog library to ThirdPartyLogger. init sets XLog's global configuration from a
 * ThLogConfig, always printing to logcat and, when enabled, to a rolling file. Each enable,
 * disable or setLogLevel call extends one lazily created Logger.Builder and rebuilds mLogger, so
 * runtime settings accumulate on top of earlier ones. Until the first such call mLogger is null,
 * and every logging method falls through to the global XLog configured by init.
 */
package com.welvelix.common;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.Printer;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

/**
 * 基于XLog的日志打印
 */
public class XLogLogger implements ThirdPartyLogger {

    /**
     * Accumulates runtime overrides; it stays null until the first override call.
     */
    private Logger.Builder mLoggerBuilder;
    /**
     * Rebuilt after every override; once non-null, all logging goes through it instead of global
     * XLog.
     */
    private Logger mLogger;

    /**
     * The number of stack frames attached to each entry when stack traces are enabled.
     */
    private static final int STACKTRACE_DEPTH = 20;

    @Override
    public void init(ThLogConfig config) {

        // Unknown level values map to ALL through transferToXLogLogLevel.
        LogConfiguration.Builder configBuilder = new LogConfiguration.Builder()
                .logLevel(transferToXLogLogLevel(config.logLevel))
                .tag(config.tagName);
        if (config.enableStacktrace) {

            configBuilder.enableStackTrace(STACKTRACE_DEPTH);
        }
        if (config.enableThreadInfo) {

            configBuilder.enableThreadInfo();
        }
        if (config.enableBorder) {

            configBuilder.enableBorder();
        }
        LogConfiguration logConfig = configBuilder.build();

        // logFileFolderPath is read only in this branch.
        if (config.logToFileEnabled) {

            // This sets only XLog's global state; mLoggerBuilder is untouched, so any overrides
            // already applied keep taking precedence.
            XLog.init(logConfig,
                    new AndroidPrinter(),
                    getFilePrinter(config.logFileFolderPath));

        } else {

            XLog.init(logConfig,
                    new AndroidPrinter());
        }
    }

    @Override
    public void enableLogToFile(String logFileFolderPath) {

        if (mLoggerBuilder != null) {

            // The Android printer is passed alongside the file printer so logcat output continues
            // while file logging is on.
            mLoggerBuilder = mLoggerBuilder.printers(new AndroidPrinter(),
                    getFilePrinter(logFileFolderPath));
        } else {

            mLoggerBuilder = XLog.printers(new AndroidPrinter(),
                    getFilePrinter(logFileFolderPath));
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void disableLogToFile() {

        if (mLoggerBuilder != null) {

            // Leaves logcat as the only printer, which stops file output for this instance.
            mLoggerBuilder = mLoggerBuilder.printers(new AndroidPrinter());
        } else {

            mLoggerBuilder = XLog.printers(new AndroidPrinter());
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void enableStacktrace() {

        if (mLoggerBuilder != null) {

            // The builder's methods return a builder, and the result is stored so that the next
            // override continues from it.
            mLoggerBuilder = mLoggerBuilder.enableStackTrace(STACKTRACE_DEPTH);
        } else {

            mLoggerBuilder = XLog.enableStackTrace(STACKTRACE_DEPTH);
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void disableStacktrace() {

        if (mLoggerBuilder != null) {

            mLoggerBuilder = mLoggerBuilder.disableStackTrace();
        } else {

            mLoggerBuilder = XLog.disableStackTrace();
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void enableThreadInfo() {

        if (mLoggerBuilder != null) {

            mLoggerBuilder = mLoggerBuilder.enableThreadInfo();
        } else {

            mLoggerBuilder = XLog.enableThreadInfo();
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void disableThreadInfo() {

        if (mLoggerBuilder != null) {

            mLoggerBuilder = mLoggerBuilder.disableThreadInfo();
        } else {

            mLoggerBuilder = XLog.disableThreadInfo();
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void enableBorder() {

        if (mLoggerBuilder != null) {

            mLoggerBuilder = mLoggerBuilder.enableBorder();
        } else {

            mLoggerBuilder = XLog.enableBorder();
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void disableBorder() {

        if (mLoggerBuilder != null) {

            mLoggerBuilder = mLoggerBuilder.disableBorder();
        } else {

            mLoggerBuilder = XLog.disableBorder();
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void setLogLevel(int welvelixLogLevel) {

        // Mapped before use, so the builder only ever receives XLog level values.
        int xLogLevel = transferToXLogLogLevel(welvelixLogLevel);
        if (mLoggerBuilder != null) {

            mLoggerBuilder = mLoggerBuilder.logLevel(xLogLevel);
        } else {

            mLoggerBuilder = XLog.logLevel(xLogLevel);
        }
        mLogger = mLoggerBuilder.build();
    }

    @Override
    public void v(String msg) {

        // The same choice applies in every logging method below: use the overridden logger if any
        // runtime setting was changed, otherwise use global XLog.
        if (mLogger != null) {

            mLogger.v(msg);
        } else {

            XLog.v(msg);
        }
    }

    @Override
    public void d(String msg) {

        if (mLogger != null) {

            mLogger.d(msg);
        } else {

            XLog.d(msg);
        }
    }

    @Override
    public void json(String msg) {

        if (mLogger != null) {

            mLogger.json(msg);
        } else {

            XLog.json(msg);
        }
    }

    @Override
    public void xml(String msg) {

        if (mLogger != null) {

            mLogger.xml(msg);
        } else {

            XLog.xml(msg);
        }
    }

    @Override
    public void d(Object object) {

        if (mLogger != null) {

            mLogger.d(object);
        } else {

            XLog.d(object);
        }
    }

    @Override
    public void d(Object[] array) {

        if (mLogger != null) {

            mLogger.d(array);
        } else {

            XLog.d(array);
        }
    }

    @Override
    public void i(String msg) {

        if (mLogger != null) {

            mLogger.i(msg);
        } else {

            XLog.i(msg);
        }
    }

    @Override
    public void w(String msg) {

        if (mLogger != null) {

            mLogger.w(msg);
        } else {

            XLog.w(msg);
        }
    }

    @Override
    public void w(String msg, Throwable tr) {

        if (mLogger != null) {

            mLogger.w(msg, tr);
        } else {

            XLog.w(msg, tr);
        }
    }

    @Override
    public void w(Throwable tr) {

        if (mLogger != null) {

            mLogger.w(tr);
        } else {

            XLog.w(tr);
        }
    }

    @Override
    public void e(String msg) {

        if (mLogger != null) {

            mLogger.e(msg);
        } else {

            XLog.e(msg);
        }
    }

    @Override
    public void e(String msg, Throwable tr) {

        if (mLogger != null) {

            mLogger.e(msg, tr);
        } else {

            XLog.e(msg, tr);
        }
    }

    @Override
    public void e(Throwable tr) {

        if (mLogger != null) {

            mLogger.e(tr);
        } else {

            XLog.e(tr);
        }
    }

    /**
     * Writes to a single "log.txt" inside the folder, one line per entry as date, level/tag and
     * message. The file is backed up once it passes 5 * 1024 * 1024 = 5,242,880 bytes, keeping up
     * to 20 backups. Files are cleaned after 364 days without modification.
     */
    private static Printer getFilePrinter(String logFileFolderPath) {

        return new FilePrinter
                .Builder(logFileFolderPath)
                .fileNameGenerator(new ChangelessFileNameGenerator("log.txt"))
                .flattener(new PatternFlattener("{d} {l}/{t}: {m}"))
                .backupStrategy(new FileSizeBackupStrategy2(5 * 1024 * 1024, 20))
                .cleanStrategy(new FileLastModifiedCleanStrategy(364L * 24 * 60 * 60 * 1000))
                .build();
    }

    /**
     * Maps the six ThLog level constants one-to-one, with LEVEL_OFF becoming NONE to silence
     * output.
     */
    private static int transferToXLogLogLevel(int level) {

        int logLevel;
        switch (level) {
            case ThLog.LEVEL_VERBOSE:
                logLevel = LogLevel.VERBOSE;
                break;
            case ThLog.LEVEL_DEBUG:
                logLevel = LogLevel.DEBUG;
                break;
            case ThLog.LEVEL_INFO:
                logLevel = LogLevel.INFO;
                break;
            case ThLog.LEVEL_WARN:
                logLevel = LogLevel.WARN;
                break;
            case ThLog.LEVEL_ERROR:
                logLevel = LogLevel.ERROR;
                break;
            case ThLog.LEVEL_OFF:
                logLevel = LogLevel.NONE;
                break;
            default:
                // Any value outside the six constants enables every level rather than rejecting
                // the input.
                logLevel = LogLevel.ALL;
        }

        return logLevel;
    }
}
