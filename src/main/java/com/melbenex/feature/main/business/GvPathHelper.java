package com.melbenex.feature.main.business;

import com.melbenex.util.StorageHelper;
import com.welvelix.common.ThLog;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class GvPathHelper {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2019290B33031315270A082F0204"));

    /**
     * Get file recovery folders in the given storage path
     */
    private static File[] getGvFolders(String sdcard) {
        // A null path fails fast here. A path that does not exist returns null, and listFiles may
        // also return null.
        Objects.requireNonNull(sdcard, "Sdcard cannot be null");
        File sdcardFile = new File(sdcard);
        if (sdcardFile.exists()) {
            // Matches directories named with the timestamped prefix, or exactly "melbenex".
            return sdcardFile.listFiles(pathname -> pathname.isDirectory() && (pathname.getName().startsWith(".melbenex_DoNotDelete_") || pathname.getName().equals("melbenex")));
        }
        return null;
    }

    /**
     * Storage paths are checked in list order, and the first path holding any folder with a
     * numeric suffix wins. A newer folder on a later path is not considered.
     */
    public static String getLatestGvFolderFromStorage() {
        // 1. 遍历所有外部存储器和 /sdcard/Android/data 目录
        List<String> externalFilePaths = StorageHelper.getAllExternalStorage();
        // Kitkat secondary external storage issue
        if (StorageHelper.hasKitkatSecondaryExternalStorageIssue()) {
            // Inserted at index 1 so it is checked right after the first storage path; this needs
            // the list to be non-empty.
            externalFilePaths.add(1, StorageHelper.getSdcardAndroidFileFolderPath());
        }

        // 2. 遍历所有的路径，寻找最新的
        for (String path : externalFilePaths) {
            HashSet<String> folderSet = new HashSet<>();
            File[] gvFolders = getGvFolders(path);
            if (gvFolders != null) {
                for (File file : gvFolders) {
                    folderSet.add(file.getName());
                }
            }

            if (folderSet.size() < 1) {
                continue;
            }

            String maxTimeStampFolder = null;
            long timeStamp = 0;
            for (String folderName : folderSet) {
                // Only the text after the last underscore is parsed. Given "_1500" and "_1600",
                // "_1600" wins. "melbenex" has no underscore, so its parse fails and it is
                // logged and skipped. A suffix of 0 or below never beats the starting value.
                String timeStampStr = folderName.substring(folderName.lastIndexOf("_") + 1);
                try {
                    long folderTimeStamp = Long.parseLong(timeStampStr);
                    if (folderTimeStamp > timeStamp) {
                        timeStamp = folderTimeStamp;
                        maxTimeStampFolder = folderName;
                    }
                } catch (NumberFormatException e) {
                    gDebug.e(e);
                }
            }

            // 3. 如果找到最新的，不再继续遍历
            if (maxTimeStampFolder != null) {
                return maxTimeStampFolder;
            }
        }

        // Null tells the caller that no usable folder exists and a new name must be made.
        return null;
    }
}
