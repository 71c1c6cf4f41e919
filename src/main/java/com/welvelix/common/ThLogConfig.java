package com.welvelix.common;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Configuration for {@link ThLog}.
 *
 */
public class ThLogConfig {

    /*
     * tag name of the log
     * @see{@link ThLog}
     */
    String tagName;

    /**
     * log level, Log level is a family of constants used to describe the status of logging.
     *
     * Logging is most commonly implemented as a means to track events in a software execution.
     * Logging level indicates that different types of events called with the log occur during
     * the program execution.
     *
     * In the logging level defined by the logging API, the rank from low to high is:
     * <li><code>ThLog.LEVEL_VERBOSE</code>: Used to provide relevant information for debugging.</li>
     * <li><code>ThLog.LEVEL_DEBUG</code>: The developer understands the logic and state of the program at every stage.</li>
     * <li><code>ThLog.LEVEL_INFO</code>: Log of informational messages that highlight the progress of the program.</li>
     * <li><code>ThLog.LEVEL_WARN</code>: Warning messages are indicative, there is a possibility of an issue with the program, but it doesn't stop app.</li>
     * <li><code>ThLog.LEVEL_ERROR</code>: Log the error retrieving message.</li>
     * <li><code>ThLog.LEVEL_OFF</code>: The level is set to a higher value than the highest.</li>
     */
    @ThLog.LogLevelValue
    int logLevel;

    /*
       Indicates whether logs are enable to output into files.
     */
    boolean logToFileEnabled;

    /**
     * Set only together with logToFileEnabled, by either enableLogToFile overload.
     */
    String logFileFolderPath;

    /*
        Indicates whether to use simple logcat to output the log.
     */
    boolean forceToUseLogcat;

    boolean enableStacktrace;

    boolean enableThreadInfo;

    boolean enableBorder;

    // Base tag name of sending event
    String eventBaseTagName;

    boolean throwExceptionWhenNoThLogFoundOfClass;

    /**
     * Builder for {@link ThLogConfig}.
     */
    public static class Builder {
        private ThLogConfig mConfig;

        public Builder() {
            mConfig = new ThLogConfig();
        }

        /**
         * Define a Tag name for the log.
         * @param tagName string of the tag name
         * @return a Builder
         */
        public Builder tagName(@NonNull final String tagName) {
            mConfig.tagName = tagName;
            return this;
        }

        /**
         * Set the log level to filter the log.
         * @see{@link ThLog#LEVEL_VERBOSE}
         * @param logLevel level value play as the threshold for the following logs.
         * @return a Builder
         */
        public Builder logLevel(@ThLog.LogLevelValue int logLevel) {
            // If this is never called, logLevel stays 0. That is below LEVEL_VERBOSE, so ThLog
            // lets every level through.
            mConfig.logLevel = logLevel;
            return this;
        }

        /*
            设置日志文件输出位置，并启用文件日志输出
         */
        public Builder enableLogToFile(String logFileFolderPath) {
            mConfig.logToFileEnabled = true;
            mConfig.logFileFolderPath = logFileFolderPath;
            return this;
        }

        /**
         * 设置日志文件输出位置，并启用文件日志输出
         * @param context 应用上下文
         * */
        public Builder enableLogToFile(Context context) {
            // 默认的日志文件存储位置：/Android/data/包名/files/log
            File externalFilesDir = context.getExternalFilesDir(null);
            // getExternalFilesDir() returns null when external storage is unavailable. File
            // logging then stays off and the builder still continues.
            if (externalFilesDir == null) {
                Log.e("ThLogConfig", "Failed to getExternalFilesDir");
            } else {
                mConfig.logToFileEnabled = true;
                // The folder is "<external files dir>/log".
                mConfig.logFileFolderPath = externalFilesDir.getAbsolutePath() + File.separator + "log";
            }
            return this;
        }

        /**
         * Setup whether to use simple logcat to output logs.
         */
        public Builder forceToUseLogcat() {
            // This overrides file logging: ThLog writes to logcat even when enableLogToFile was
            // called.
            mConfig.forceToUseLogcat = true;
            return this;
        }

        public Builder enableStacktrace() {
            mConfig.enableStacktrace = true;
            return this;
        }

        public Builder enableThreadInfo() {
            mConfig.enableThreadInfo = true;
            return this;
        }

        public Builder enableBorder() {
            mConfig.enableBorder = true;
            return this;
        }

        public Builder throwExceptionWhenNoThLogFoundOfClass(boolean b) {
            mConfig.throwExceptionWhenNoThLogFoundOfClass = b;
            return this;
        }

        /**
         * @return a {@link ThLogConfig} with the specified configuration
         */
        public ThLogConfig build() {
            // tagName is the only required setting.
            if (mConfig.tagName == null) {
                throw new IllegalArgumentException("\"tagName\" must be set.");
            }

            // Set the same prefix as the tag name for the root track for the sending event by default
            // 默认情况下，上传统计事件的事件路径的基础路径就是日志TAG名
            if (mConfig.eventBaseTagName == null) {
                // When no event base tag is set, it defaults to the log tag name.
                mConfig.eventBaseTagName = mConfig.tagName;
            }
            // Returns the builder's own instance, so later builder calls still change this config.
            return mConfig;
        }

    }

}
