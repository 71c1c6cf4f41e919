/*
 * Writes a plain-text summary into the target file: app version name and code, OS release and SDK
 * level, default locale, device model and manufacturer. print() opens a FileOutputStream kept in a
 * field, writes through writeLine, calls the printExtAppInfos hook while the stream is still open,
 * and closes the stream in a finally block. writeLine skips lines when no stream is open and
 * ignores write failures, so a partly written file is possible.
 */
package com.welvelix.feedback.business.logprinters;

import android.content.Context;
import android.os.Build;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.DebugInfoPrinter;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class AppInfoPrinter extends DebugInfoPrinter.InfoPrinter {

    private static final ThLog gDebug = ThLog.createCommonLogger("AppInfoPrinter");

    public static final String APP_INFO_FILE_NAME = "app_info.log";

    protected Context mAppContext;
    /**
     * Non-null only between opening and closing inside print(); writeLine checks it, so calls
     * outside that window write nothing.
     */
    private FileOutputStream mOutputStream;

    public AppInfoPrinter(Context context, File targetFile) {
        super(context, targetFile);
        mAppContext = context.getApplicationContext();
    }

    private void openTargetFileOutputStream(File targetFile) throws IOException {
        mOutputStream = new FileOutputStream(targetFile);
    }

    private void closeTargetFileOutputStream() {
        if(mOutputStream != null) {
            IOUtils.closeQuietly(mOutputStream);
            mOutputStream = null;
        }
    }

    @Override
    public void print() throws IOException {

        File targetFile = getTargetFile();

        // If the file cannot be touched, print() logs the path and returns without opening a
        // stream or throwing.
        if(!touchFile(targetFile)) {
            gDebug.e("Fail to touch file, path: " + targetFile.getAbsolutePath());
            return;
        }

        // Opened before the try, so if opening throws, the IOException leaves print() with no
        // stream to close.
        openTargetFileOutputStream(targetFile);

        try {
            AndroidUtils.VersionInfo versionInfo = AndroidUtils.getVersionCode(mAppContext, mAppContext.getPackageName());
            if(versionInfo != null) {
                writeLine("Build Version: " + versionInfo.versionName + " ("
                        + versionInfo.versionCode + ")");
            }

            writeLine("OS Version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
            writeLine("Language: " + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
            writeLine("Model: " + Build.MODEL);
            writeLine("Manufacture: " + Build.MANUFACTURER);

            printExtAppInfos();

        } finally {
            closeTargetFileOutputStream();
        }

    }

    /**
     * Empty hook for subclasses, called while the stream is open; extra lines written through
     * writeLine land after the Manufacture line.
     */
    protected void printExtAppInfos() {
    }

    protected void writeLine(String line) {
        try {
            if(mOutputStream != null) {
                println(mOutputStream, line);
            }

        } catch (IOException e) {
            // DO nothing
        }
    }

}
