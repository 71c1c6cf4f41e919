/*
 * Backend contract that ThLog forwards to when logcat is not forced: setup and level, toggles for
 * file output, stack traces, thread info and borders, and log calls that mirror ThLog's own. ThLog
 * prefixes i, d(String), v and the message forms of w and e with the instance tag. It passes the
 * throwable-only, object, array, JSON and XML calls through unformatted.
 */
package com.welvelix.common;

public interface ThirdPartyLogger {

    void init(ThLogConfig config);

    void setLogLevel(int logLevel);

    void enableLogToFile(String logFileFolderPath);

    void disableLogToFile();

    void enableStacktrace();

    void disableStacktrace();

    void enableThreadInfo();

    void disableThreadInfo();

    void enableBorder();

    void disableBorder();

    void i(String msg);

    void w(String msg);

    void w(Throwable throwable);

    void w(String msg, Throwable throwable);

    void e(String msg);

    void e(Throwable throwable);

    void e(String msg, Throwable throwable);

    void d(String msg);

    void d(Object object);

    void d(Object[] objects);

    void v(String msg);

    void json(String string);

    void xml(String string);

}
