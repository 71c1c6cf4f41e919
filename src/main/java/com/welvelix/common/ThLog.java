/*
 * Provides a static logging facade and per-tag logger instances that route each message either to
 * Android logcat or to one shared ThirdPartyLogger, with the route chosen in init. Static fields
 * hold the shared state (level threshold, app-wide logcat tag, routing flag), so every instance
 * filters and routes the same way. Instances come from createCommonLogger, or from fromClass,
 * which looks up a hex-encoded tag registered with addClassEncryptedTagNameMap and decodes it.
 * Each instance prefixes its messages with its own tag, while logcat output always uses the app
 * tag. Until init or setLogLevel runs the level is LEVEL_OFF, so level-checked calls write
 * nothing.
 */
package com.welvelix.common;

import android.util.Log;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ThLog {
    /**
     * Goes through the instance method i, so the event line is filtered at LEVEL_INFO and carries
     * this instance's tag prefix.
     */
    @Deprecated
    public void event(String eventName) {
        i("event: " + eventName);
    }

    private static final String LOG_TAG = "ThLog";

    /**
     * Contract for a logger that takes an explicit tag on each call and can also send an issue as
     * a summary plus detail.
     */
    public interface ThRemoteLogger {
        void sendIssue(String summary, String detail);

        void i(String tag, String message);

        void w(String tag, String message);

        void e(String tag, String message);

        void d(String tag, String message);
    }

    // --------- Static Methods & Fields ----------

    private static final String DEFAULT_ROLLING_FILE_MAX_SIZE = "5mb";
    private static final int ROLLING_FILES_MAX_COUNT_CLEAN = 12;

    /**
     * Levels are ordered thresholds: a call is kept when sLogLevel is at or below its own level.
     * At LEVEL_WARN (4), e and w pass while i (3), d (2) and v (1) are dropped; LEVEL_OFF (6)
     * drops every level-checked call.
     */
    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;
    public static final int LEVEL_OFF = 6;

    public static volatile boolean gEnableEventLogcat = false;

    @IntDef({LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARN, LEVEL_ERROR, LEVEL_OFF})
    @Retention(RetentionPolicy.CLASS)
    public @interface LogLevelValue {
    }

    private static String sAppTagName = "ThApp";
    private static volatile boolean sUseThirdPartyLog = false;
    private static boolean sThrowExceptionWhenNoThLogFoundOfClass;
    /**
     * Starts at LEVEL_OFF and is read on every log call from any thread, hence volatile.
     */
    private static volatile int sLogLevel = LEVEL_OFF;

    /**
     * One backend instance for the whole process; it is used only while sUseThirdPartyLog is true.
     */
    private static final ThirdPartyLogger sThirdPartyLogger = new XLogLogger();

    /**
     * Keys are classes and values are hex-encoded tags exactly as registered; fromClass decodes
     * them on lookup.
     */
    private static final Map<Class<?>, String> gEncryptedTagNameMap = new HashMap<>();

    private static final String HEX = "0123456789ABCDEF";
    /**
     * Key for the xor encoding of tag names; the same key serves both directions, since xoring
     * twice with it returns the input.
     */
    private static final String STATIC_STR_KEY = new String(hexToByte("676F6F645F6776"));

    /**
     * Xors the UTF-8 bytes of the tag with the repeating key and writes the result as uppercase
     * hex, so a tag of n bytes gives 2n characters.
     */
    public static String getEncryptedLogTag(String tagName) {
        byte[] result = xor(tagName.getBytes(StandardCharsets.UTF_8), STATIC_STR_KEY.getBytes(StandardCharsets.UTF_8));
        return byteToHex(result);
    }

    /**
     * Reverses getEncryptedLogTag: hex to bytes, xor with the same key, then the bytes are read
     * back as UTF-8.
     */
    public static String getDecryptedLogTag(String encryptedTagName) {
        return new String(xor(hexToByte(encryptedTagName), STATIC_STR_KEY.getBytes()), StandardCharsets.UTF_8);
    }

    public static String createLogTag(Class<?> clz) {
        return createLogTag(clz.getSimpleName());
    }

    public static void setExceptionWhenNoThLogFoundOfClass(boolean throwExceptionWhenNoThLogFoundOfClass) {
        sThrowExceptionWhenNoThLogFoundOfClass = throwExceptionWhenNoThLogFoundOfClass;
    }

    /**
     * Returns the name unchanged, so the tag of a class given to the other overload is just its
     * simple name.
     */
    public static String createLogTag(String tagName) {
        return tagName;
    }

    /**
     * This and the display toggles below only forward to the third-party backend; when logcat is
     * the route they change nothing and log an error under LOG_TAG instead.
     */
    public static synchronized void enableLogToFile(String logFileFolderPath) {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.enableLogToFile(logFileFolderPath);
        } else {
            android.util.Log.e(LOG_TAG, "Failed to enable LogToFile. ThirdPartyLog is not enabled.");
        }
    }

    public static synchronized void disableLogToFile() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.disableLogToFile();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to disable LogToFile. ThirdPartyLog is not enabled.");
        }
    }

    public static void enableStacktrace() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.enableStacktrace();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to enableStacktrace. ThirdPartyLog is not enabled.");
        }
    }

    public static void disableStacktrace() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.disableStacktrace();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to disableStacktrace. ThirdPartyLog is not enabled.");
        }
    }

    public static void enableThreadInfo() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.enableThreadInfo();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to enableThreadInfo. ThirdPartyLog is not enabled.");
        }
    }

    public static void disableThreadInfo() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.disableThreadInfo();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to disableThreadInfo. ThirdPartyLog is not enabled.");
        }
    }

    public static void enableBorder() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.enableBorder();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to enableBorder. ThirdPartyLog is not enabled.");
        }
    }

    public static void disableBorder() {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.disableBorder();
        } else {
            android.util.Log.e(LOG_TAG, "Failed to disableBorder. ThirdPartyLog is not enabled.");
        }
    }

    public static void enableAllLogLevels() {
        ThLog.setLogLevel(LEVEL_VERBOSE);
    }

    public static void disableAllLogLevels() {
        ThLog.setLogLevel(LEVEL_OFF);
    }

    /**
     * Stores the threshold here and also hands it to the active backend, so both filter with the
     * same value.
     */
    public static void setLogLevel(@LogLevelValue int level) {
        ThLog.sLogLevel = level;

        if (sUseThirdPartyLog) {
            sThirdPartyLogger.setLogLevel(sLogLevel);
        }
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    public static boolean isLogEnabled() {
        // True for every level below LEVEL_OFF.
        return !(sLogLevel >= LEVEL_OFF);
    }

    public static boolean isDebugLogEnabled() {
        // True only at LEVEL_VERBOSE or LEVEL_DEBUG, the levels at which d passes.
        return !(sLogLevel > LEVEL_DEBUG);
    }

    /**
     * Copies the config into static state that every instance reads on each call, so it affects
     * loggers created before it too.
     */
    public static void init(ThLogConfig config) {
        sAppTagName = config.tagName;
        sUseThirdPartyLog = config.logToFileEnabled;
        sThrowExceptionWhenNoThLogFoundOfClass = config.throwExceptionWhenNoThLogFoundOfClass;
        sLogLevel = config.logLevel;
        // The route ends up as the inverse of forceToUseLogcat: the backend is used, and
        // initialised below, unless logcat is forced.
        sUseThirdPartyLog = !config.forceToUseLogcat;

        if (sUseThirdPartyLog) {
            sThirdPartyLogger.init(config);
        }
    }

    public static void addClassEncryptedTagNameMap(Class<?> clz, String tagName) {
        gEncryptedTagNameMap.put(clz, tagName);
    }

    /**
     * For a class with no registered tag this throws NullPointerException naming the class if the
     * throw flag is set, and returns null otherwise. The tag must be registered before the lookup,
     * for example before a static field initialiser calls this.
     */
    public static ThLog fromClass(Class<?> clz) {
        String encryptTagName = gEncryptedTagNameMap.get(clz);
        if (encryptTagName == null) {
            if (sThrowExceptionWhenNoThLogFoundOfClass) {
                throw new NullPointerException("You must define the ThLogTag of the class, " + clz.getName());
            }
            return null;
        }
        return createCommonLogger(getDecryptedLogTag(gEncryptedTagNameMap.get(clz)));
    }

    public static ThLog createCommonLogger(String tagName) {
        return new ThLog(tagName);
    }

    // --------- Constructor & Fields & Methods ----------

    private final String mTag;

    /**
     * The tag is fixed for the instance and appears only inside message text, as
     * formattedLogMessage builds it.
     */
    private ThLog(String tagName) {
        mTag = createLogTag(tagName);
    }

    public void e(String msg) {
        e(msg, null);
    }

    /**
     * Passes at every level except LEVEL_OFF. With neither message nor throwable a "[tag] null"
     * line is still written. With only a throwable the text gets no prefix, so logcat receives an
     * empty message plus the stack trace. Otherwise the message is prefixed, and the throwable is
     * attached when present.
     */
    public void e(String msg, Throwable e) {
        if (sLogLevel > LEVEL_ERROR) {
            return;
        }

        if (msg == null && e == null) {
            String logMessage = formattedLogMessage(null);
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.e(logMessage);
            } else {
                Log.e(sAppTagName, logMessage);
            }
        } else if (msg == null) {
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.e(e);
            } else {
                Log.e(sAppTagName, "", e);
            }
        } else if (e == null) {
            String logMessage = formattedLogMessage(msg);
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.e(logMessage);
            } else {
                Log.e(sAppTagName, logMessage);
            }
        } else {
            String logMessage = formattedLogMessage(msg);
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.e(logMessage, e);
            } else {
                Log.e(sAppTagName, logMessage, e);
            }
        }
    }

    public void e(Throwable e) {
        e(null, e);
    }

    public void w(String msg) {
        w(msg, null);
    }

    public void w(Throwable e) {
        w(null, e);
    }

    /**
     * Same four-way branching as e, filtered at LEVEL_WARN, so it passes at levels 1 to 4.
     */
    public void w(String msg, Throwable e) {
        if (sLogLevel > LEVEL_WARN) {
            return;
        }

        if (msg == null && e == null) {
            String logMessage = formattedLogMessage(null);
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.w(logMessage);
            } else {
                Log.w(sAppTagName, logMessage);
            }
        } else if (msg == null) {
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.w(e);
            } else {
                Log.w(sAppTagName, "", e);
            }
        } else if (e == null) {
            String logMessage = formattedLogMessage(msg);
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.w(logMessage);
            } else {
                Log.w(sAppTagName, logMessage);
            }
        } else {
            String logMessage = formattedLogMessage(msg);
            if (sUseThirdPartyLog) {
                sThirdPartyLogger.w(logMessage, e);
            } else {
                Log.w(sAppTagName, logMessage, e);
            }
        }
    }

    /**
     * A null message is not skipped; it is formatted as "[tag] null".
     */
    public void i(String msg) {
        if (sLogLevel > LEVEL_INFO) {
            return;
        }

        String logMessage = formattedLogMessage(msg);
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.i(logMessage);
        } else {
            Log.i(sAppTagName, logMessage);
        }
    }

    /**
     * Passes only at LEVEL_VERBOSE or LEVEL_DEBUG.
     */
    public void d(String msg) {
        if (sLogLevel > LEVEL_DEBUG) {
            return;
        }

        String logMessage = formattedLogMessage(msg);
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.d(logMessage);
        } else {
            // Debug logs go to logcat at info level.
            Log.i(sAppTagName, logMessage);
        }
    }

    /**
     * Hands the object itself to the backend, which does its own formatting. The logcat path
     * writes toString(), or "null", with no tag prefix.
     */
    public void d(Object object) { // Usage: LOG.d(obj)
        if (sLogLevel > LEVEL_DEBUG) {
            return;
        }

        if (sUseThirdPartyLog) {
            sThirdPartyLogger.d(object);
        } else {
            // Debug logs go to logcat at info level.
            Log.i(sAppTagName, (object == null) ? "null" : object.toString());
        }
    }

    /**
     * On the logcat path each element becomes a separate line, in array order, with no tag prefix.
     */
    public void d(Object[] objects) { // Usage: LOG.d(obj[])
        if (sLogLevel > LEVEL_DEBUG) {
            return;
        }

        if (sUseThirdPartyLog) {
            sThirdPartyLogger.d(objects);
        } else {
            for (Object o : objects) {
                // Debug logs go to logcat at info level.
                Log.i(sAppTagName, (o == null) ? "null" : o.toString());
            }
        }
    }

    /**
     * Passes only at LEVEL_VERBOSE.
     */
    public void v(String msg) {
        if (sLogLevel > LEVEL_VERBOSE) {
            return;
        }

        String logMessage = formattedLogMessage(msg);
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.v(logMessage);
        } else {
            // Verbose logs go to logcat at info level.
            Log.i(sAppTagName, logMessage);
        }
    }

    /**
     * json and xml have no level check, so they are written at any level, including LEVEL_OFF, and
     * they get no tag prefix.
     */
    public void json(String msg) {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.json(msg);
        } else {
            Log.i(sAppTagName, msg);
        }
    }

    public void xml(String xml) {
        if (sUseThirdPartyLog) {
            sThirdPartyLogger.xml(xml);
        } else {
            Log.i(sAppTagName, xml);
        }
    }

    /**
     * For tag "Foo" and message "hi" this gives "[Foo] hi"; string concatenation turns a null
     * message into "null".
     */
    private String formattedLogMessage(String msg) {
        return "[" + mTag + "] " + msg;
    }

    private String nonNullMessage(String msg) {
        return msg == null ? "" : msg;
    }

    // 异或，二进制中相同的转化为0，不同的转化为1
    private static byte[] xor(byte[] val, byte[] password) {
        // The key repeats by index modulo its length: with a 3-byte key, input byte 4 uses key
        // byte 4 % 3 = 1. The output is as long as the input. The key must be non-empty, since i %
        // 0 throws ArithmeticException.
        byte[] res = new byte[val.length];
        for (int i = 0; i < val.length; i++) {
            res[i] = (byte) (val[i] ^ password[i % password.length]);
        }
        return res;
    }

    // 把十六进制字符串转换为byte数组
    private static byte[] hexToByte(String hexContent) {
        // Each byte takes two hex characters, so an odd trailing character is ignored: "ABC" gives
        // one byte. A pair that fails to parse is printed and leaves 0 in its slot, and the loop
        // continues.
        int byteLength = hexContent.length() / 2;

        byte[] binaryData = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            try {
                int index = i * 2;
                // Parsing to int and then narrowing handles values above 127: "FF" parses to 255,
                // which byteValue turns into -1.
                binaryData[i] = Integer.
                        valueOf(hexContent.substring(index, index + 2), 16).byteValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return binaryData;
    }

    private static String byteToHex(byte[] value) {
        if (value == null) {
            return null;
        }
        final StringBuilder stringBuilder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // The mask removes the sign extension of the shift: for byte -1 (0xFF), b >> 4 is -1,
            // but & 0x0f gives 15, so the pair written is "FF".
            stringBuilder.append(HEX.charAt((b >> 4) & 0x0f));
            stringBuilder.append(HEX.charAt(b & 0x0f));
        }
        return stringBuilder.toString();
    }
}
