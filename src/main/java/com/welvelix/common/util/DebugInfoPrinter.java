/*
 * Writes diagnostic text files. InfoPrinter holds the application context and target file and
 * gives subclasses touchFile, to create the file and its parent folders, plus println, to write
 * one line. Each subclass's print first touches the file and returns after logging if that fails,
 * then opens it for writing, which replaces any earlier content, and closes it in finally. One
 * subclass records OS version, locale, model and manufacturer; the other records the package names
 * of installed apps without the system flag.
 */
package com.welvelix.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welvelix.common.ThLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

public class DebugInfoPrinter {
    private static final ThLog gDebug = ThLog.createCommonLogger("DebugInfoPrinter");

    public static abstract class InfoPrinter {
        private Context mAppContext;
        private File mTargetFile;

        public InfoPrinter(Context appContext, File targetFile) {
            mAppContext = appContext;
            mTargetFile = targetFile;
        }

        protected Context getAppContext() {
            return mAppContext;
        }

        protected File getTargetFile() {
            return mTargetFile;
        }

        public abstract void print() throws IOException;

        protected static boolean touchFile(File targetFile) {
            // Returns false when the parent folder or the file can't be created; a file that
            // already exists counts as success.
            boolean touchFile = true;
            File parentFile = targetFile.getParentFile();
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    touchFile = false;
                    gDebug.e("Fail to create dir, path: " + parentFile.getAbsolutePath());
                }
            }
            if (touchFile) {
                try {
                    if (!targetFile.exists()) {
                        touchFile = targetFile.createNewFile();
                    }
                } catch (IOException e) {
                    touchFile = false;
                }
            }
            return touchFile;
        }

        protected static void println(OutputStream os, String str) throws IOException {
            // Encodes with the platform default charset and appends one newline.
            os.write((str + "\n").getBytes());
        }
    }


    public static class DeviceInfoPrinter extends InfoPrinter {

        public DeviceInfoPrinter(Context appContext, File targetFile) {
            super(appContext, targetFile);
        }

        @Override
        public void print() throws IOException {
            File targetFile = getTargetFile();
            if (!touchFile(targetFile)) {
                gDebug.e("Fail to touch file, path: " + targetFile.getAbsolutePath());
                return;
            }
            FileOutputStream fos = null;
            // An IOException from a write escapes print, but the finally block still closes the
            // stream.
            try {
                fos = new FileOutputStream(targetFile);
                println(fos, "OS Version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
                println(fos, "Language: " + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
                println(fos, "Model: " + Build.MODEL);
                println(fos, "Manufacture: " + Build.MANUFACTURER);
            } finally {
                IOUtils.closeQuietly(fos);
            }

        }
    }

    public static class InstalledAppsInfoPrinter extends InfoPrinter {

        public InstalledAppsInfoPrinter(Context appContext, File targetFile) {
            super(appContext, targetFile);
        }

        @Override
        public void print() throws IOException {
            File targetFile = getTargetFile();
            if (!touchFile(targetFile)) {
                gDebug.e("Fail to touch file, path: " + targetFile.getAbsolutePath());
                return;
            }

            PackageManager packageManager = getAppContext().getPackageManager();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(targetFile);
                // Flag 0 requests the basic ApplicationInfo list; the bitwise test below keeps
                // entries whose FLAG_SYSTEM bit is clear, writing one package name per line.
                List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(0);
                for (ApplicationInfo info : applicationInfoList) {
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        println(fos, info.packageName);
                    }
                }
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }
}
