/*
 * Gathers diagnostic data for a feedback report. printExtraInfo rebuilds the extra-info folder by
 * running each info printer. packageLogs then zips that folder together with the app's log folder
 * into a timestamped file, and clearTempFiles removes both afterwards. Every path comes from the
 * shared FeedbackController. Subclasses can add printers by overriding buildInfoPrinters or move
 * the folder through getLogExtraInfoDir. getFeedbackBasicAppInfo separately supplies device lines
 * for the ticket body.
 */
package com.welvelix.feedback.business;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.DebugInfoPrinter;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ThLogCollector {

    protected Context mAppContext;
    private FeedbackController mFeedbackController;

    private static final ThLog gDebug = ThLog.createCommonLogger("ThLogsCollector");

    public ThLogCollector(Context appContext) {
        // Stores the application context rather than the one passed in. The controller is fetched
        // with it, which creates the controller from this context if none exists yet.
        mAppContext = appContext.getApplicationContext();
        mFeedbackController = FeedbackController.getInstance(mAppContext);
    }

    protected File getLogExtraInfoDir() {
        return mFeedbackController.logExtraInfoDir();
    }

    public void printExtraInfo() {
        File dir = getLogExtraInfoDir();
        // Existing contents are wiped first so that output from an earlier run is not zipped
        // again; if that deletion fails, nothing is printed.
        if (dir.exists()) {
            boolean deleteDir = FileUtils.deleteRecursively(dir);
            if (!deleteDir) {
                gDebug.e("Fail to delete dir, path: " + dir.getAbsolutePath());
                return;
            }
        }

        List<DebugInfoPrinter.InfoPrinter> infoPrinters = buildInfoPrinters();
        // An override may return null to skip printing entirely.
        if (infoPrinters == null) {
            return;
        }

        // An IOException from one printer is logged and the loop carries on with the next printer.
        for (DebugInfoPrinter.InfoPrinter infoPrinter : infoPrinters) {
            try {
                infoPrinter.print();
            } catch (IOException e) {
                gDebug.e(e);
            }
        }
    }

    public List<Pair<String, String>> getFeedbackBasicAppInfo() {
        List<Pair<String, String>> infos = new ArrayList<>();
        // Release 13, model X and maker Y give "13@X [Y]".
        String deviceVersionStr = Build.VERSION.RELEASE + "@" +
                Build.MODEL + " [" + Build.MANUFACTURER + "]";
        // Language and country codes such as en_US; an empty country gives "en_".
        String languageStr = Locale.getDefault().getLanguage() +
                "_" + Locale.getDefault().getCountry();
        infos.add(new Pair<>("Model", deviceVersionStr));
        infos.add(new Pair<>("Language", languageStr));

        return infos;
    }

    protected List<DebugInfoPrinter.InfoPrinter> buildInfoPrinters() {
        List<DebugInfoPrinter.InfoPrinter> infoPrinters = new ArrayList<>();
        File logExtraInfoDir = getLogExtraInfoDir();
        infoPrinters.add(new DebugInfoPrinter.DeviceInfoPrinter(mAppContext, new File(logExtraInfoDir, "device_info.log")));

        return infoPrinters;
    }

    public File packageLogs() {
        List<File> inPaths = new ArrayList<>();
        inPaths.add(mFeedbackController.logDir());
        inPaths.add(mFeedbackController.logExtraInfoDir());

        // Computed once so that the returned file is the one zipped into; a second call would
        // produce a new timestamp.
        File outFile = mFeedbackController.logZippedFile();
        boolean zipResult = ZipUtils.zip(inPaths, outFile);
        // Returns null on failure, and the task then attaches no log archive.
        if (!zipResult) {
            gDebug.e("Fail to zip log dirs.");
            return null;
        }

        return outFile;
    }

    public void clearTempFiles(File logZipFile) {
        File dirLogExtraInfo = mFeedbackController.logExtraInfoDir();
        // The extra-info folder is removed before the zip is handled, and the result of this
        // deletion is not checked.
        FileUtils.deleteRecursively(dirLogExtraInfo);

        // logZipFile must be non-null; the task only calls this when packaging returned a file.
        if (logZipFile.exists()) {
            boolean deleteLogZippedFile = logZipFile.delete();
            if (!deleteLogZippedFile) {
                gDebug.e("Fail to delete file, path: " + logZipFile.getAbsolutePath());
            }
        }
    }
}
