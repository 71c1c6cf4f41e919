/*
 * Sets up ThLog with a file output folder and a default log level, and works out that folder.
 * getLogFilesFolderPath caches its result in sLogPath, so the storage choice in getBasePath is
 * made on the first call and later permission changes do not move it. CrashHandler writes into the
 * same folder.
 */
package com.melbenex.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.melbenex.feature.main.business.Controller;
import com.welvelix.common.ThLog;
import com.welvelix.common.ThLogConfig;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

public class LogManager {

    public static final int DEFAULT_LOG_LEVEL = Log.DEBUG;
    public static final String APP_DEBUG_LOG_BASE_TAG = "MelbeNex";
    public static final String LOG_FOLDER_NAME = "logs";
    public static String sLogPath;

    public static String getLogFilesFolderPath(Context context) {
        if (sLogPath == null) {
            sLogPath = getBasePath(context) + File.separator + LOG_FOLDER_NAME;
        }
        return sLogPath;
    }

    private static String getBasePath(Context context) {
        String path;
        if (EasyPermissions.hasPermissions(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // With write permission, logs go under the external storage root in the folder named
            // by Controller. Without it, they go under the app-specific external files directory,
            // or the internal cache directory when that is unavailable.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Controller.getInstance(context).getGalleryVaultFolder();
        } else {
            File filesDir = context.getExternalFilesDir(null);
            if (filesDir == null) {
                path = context.getCacheDir().toString();
            } else {
                path = filesDir.toString();
            }
        }
        return path;
    }

    public static void init(Context context) {
        ThLog.init(new ThLogConfig.Builder()
                .tagName(APP_DEBUG_LOG_BASE_TAG)
                .enableLogToFile(LogManager.getLogFilesFolderPath(context))
                .logLevel(DEFAULT_LOG_LEVEL)
                .throwExceptionWhenNoThLogFoundOfClass(false)
                .build());
        // If either the stored debug setting or the log-collection setting is on, every log level
        // is enabled instead of only the default level.
        if (GlobalConfigController.INSTANCE.isDebugEnabled() || GlobalConfigController.INSTANCE.isCollectLogEnabled()) {
            ThLog.enableAllLogLevels();
        }
    }

}
