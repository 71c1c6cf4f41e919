/*
 * Finds the device's external storage roots and answers questions about them: the primary storage
 * sits at index 0, an extra root (if any) at index 1, plus which store has the most free space and
 * whether the secondary root and the app's files folder on it accept writes. Discovery runs a
 * chain of sources in a fixed order and stops as soon as more than one root has been found. The
 * list is kept in a synchronized memory cache and handed out as copies. The derived answers sit in
 * volatile tri-state or path caches built lazily on first use, and clearSdcardRelatedCache resets
 * all of them so the next call probes again.
 */
package com.melbenex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.welvelix.common.AppContext;
import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helper class is used for get sdcard info
 */
public final class StorageHelper {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("341B00163E00132F0A03143A15"));

    /**
     * Last discovery result. Null means it has not been discovered yet or was cleared. It is only
     * read and written inside the two synchronized methods below.
     */
    private static List<String> sdcardPathsCache;
    /**
     * Tri-state cache for hasKitkatSecondaryExternalStorageIssue, holding UNKNOWN, YES or NO. It
     * is public, so callers can read or reset it directly.
     */
    public static volatile int sHasKitkatIssueCache = 0;
    /**
     * Tri-state cache for isSecondaryExternalStorageWritable, using the same UNKNOWN, YES and NO
     * values.
     */
    public static volatile int sIsSecondaryExternalStorageWritableCache = 0;
    /**
     * Both int caches are initialised with the literal 0, so this value has to remain 0 for them
     * to start out unknown.
     */
    public static final int UNKNOWN = 0;
    public static final int YES = 1;
    public static final int NO = -1;
    /**
     * Starts true and is only ever set to false by findSdcardFileFolderPathAndCache. Only
     * clearSdcardRelatedCache puts it back to true.
     */
    private static volatile boolean sSdcardFileFolderPathWritable = true;
    /**
     * Path of the app's files folder on the secondary storage. It is null both before the first
     * lookup and when no secondary storage exists, so in that case the lookup is repeated on each
     * call.
     */
    private static volatile String sSdcardFileFolderPathCache = null;

    /**
     * When true, the mount command source is also tried on Lollipop and later; otherwise it only
     * runs below Lollipop.
     */
    private static boolean sUseMountCommandToFindSdcardForLollipopAndUp = false;

    public static List<String> getAllExternalStorage() {
        return getAllExternalStorage(true);
    }

    /**
     * With useMemoryCache false, or before the first discovery, runs the full discovery and stores
     * a copy, which is reused until cleared. Returned lists are separate objects from the cache,
     * so callers may modify them without affecting later results.
     */
    public synchronized static List<String> getAllExternalStorage(boolean useMemoryCache) {
        if (useMemoryCache && sdcardPathsCache != null) {
            return new ArrayList<>(sdcardPathsCache);
        } else {
            List<String> list = findAllExternalStorage();
            sdcardPathsCache = new ArrayList<>(list);
            return list;
        }
    }

    /**
     * 清除内存中的缓存路径
     */
    public synchronized static void clearSdcardPathsCache() {
        sdcardPathsCache = null;
    }

    /**
     * The primary storage goes in first without the existence check. Every later candidate must
     * pass checkIfExist and not already be listed. After each source the method returns once the
     * list holds two or more entries, so later sources only run while no extra root has been
     * found, and index 1 is the first extra root accepted. Example: if getExternalFilesDirs yields
     * a card root, the StorageManager, environment, mount and vold.fstab sources are all skipped.
     */
    private static List<String> findAllExternalStorage() {
        List<String> listStorage = new ArrayList<>();
        gDebug.d("findAllExternalStorage");
        if (Environment.getExternalStorageDirectory() != null) {
            gDebug.d("add device storage:" + Environment.getExternalStorageDirectory().getAbsolutePath());
            listStorage.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            gDebug.d("Device storage is null");
        }

        gDebug.d("Get sdcard from ExternalFileDir");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<String> listAllExternalFilesDirs = getAllExternalStoragesByExternalFileDirs();
            if (listAllExternalFilesDirs != null && !listAllExternalFilesDirs.isEmpty()) {
                for (String externalStorage : listAllExternalFilesDirs) {
                    if (checkIfExist(externalStorage)) {
                        if (!listStorage.contains(externalStorage)) {
                            gDebug.d("Add sdcard by Android ExternalFileDirs:" + externalStorage);
                            listStorage.add(externalStorage);
                        }
                    }
                }
            }
        }

        if (listStorage.size() > 1) {
            return listStorage;
        }

        // Asks StorageManager for the first volume flagged removable.
        String externalStorageByStorageManager = getStoragePathByStorageManager(AppContext.get(), true);
        gDebug.d("Get sdcard by StorageManager:" + externalStorageByStorageManager);
        if (checkIfExist(externalStorageByStorageManager)) {
            if (!listStorage.contains(externalStorageByStorageManager)) {
                gDebug.d("Add sdcard by StorageManager:" + externalStorageByStorageManager);
                listStorage.add(externalStorageByStorageManager);
            }
        }

        if (listStorage.size() > 1) {
            return listStorage;
        }

        // Reads the SECONDARY_STORAGE environment variable. It is null when unset, which
        // checkIfExist rejects.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        gDebug.d("get storage by SECONDARY_STORAGE:" + secondaryStorage);
        if (checkIfExist(secondaryStorage)) {
            if (!listStorage.contains(secondaryStorage)) {
                gDebug.d("Add sdcard by SECONDARY_STORAGE:" + secondaryStorage);
                listStorage.add(secondaryStorage);
            }
        }

        if (listStorage.size() > 1) {
            return listStorage;
        }

        // Mount command parsing only runs below Lollipop unless the flag above enables it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || sUseMountCommandToFindSdcardForLollipopAndUp) {
            gDebug.d("Get sdcard from Command");
            List<String> commandPathSet = getSdcardPathByCommand();
            if (commandPathSet != null) {
                for (String path : commandPathSet) {
                    if (checkIfExist(path)) {
                        if (!listStorage.contains(path)) {
                            gDebug.d("Add sdcard by Command:" + path);
                            listStorage.add(path);
                        }
                    }
                }
            }

            if (listStorage.size() > 1) {
                return listStorage;
            }
        }

        // Last source: the vold.fstab file, which gives null when absent.
        gDebug.d("Get sdcard from File");
        List<String> fileFolderPathSet = getSdCardPathByFile();
        if (fileFolderPathSet != null) {
            for (String path : fileFolderPathSet) {
                if (checkIfExist(path)) {
                    if (!listStorage.contains(path)) {
                        gDebug.d("Add sdcard by file:" + path);
                        listStorage.add(path);
                    }
                }
            }
        }

        return listStorage;
    }

    /**
     * True when discovery, using the cached list, found at least one storage beyond the primary.
     */
    public static boolean hasSdcard() {
        return getAllExternalStorage().size() > 1;
    }

    public static void setUseMountCommandToFindSdcardForLollipopAndUp(boolean value) {
        sUseMountCommandToFindSdcardForLollipopAndUp = value;
    }

    /**
     * A candidate counts only if the path exists and reports a total size above zero. Null,
     * missing or zero-sized paths are rejected with a log line.
     */
    private static boolean checkIfExist(String sdcardPath) {
        if (sdcardPath != null) {
            if (new File(sdcardPath).exists()) {
                FileUtils.StorageInfo storageInfo = FileUtils.getStorageInfo(sdcardPath);
                if (storageInfo != null && storageInfo.totalSize > 0) {
                    gDebug.d("SdcardPath: " + sdcardPath + " exist.");
                    return true;
                } else {
                    gDebug.d(sdcardPath + " total size is 0. Not set it as storage.");
                }
            } else {
                gDebug.d(sdcardPath + " doesn't exist. Not set it as storage.");
            }
        }
        return false;
    }

    /**
     * Each app-specific external files dir ends in Android/data/<package>/files. Cutting that
     * suffix and the slash before it gives the storage root; for example,
     * /storage/ABCD/Android/data/pkg/files becomes /storage/ABCD. Null array entries are skipped,
     * and a path where the suffix is not found at a position above 0 is dropped. Returns null when
     * there is no app context, when the call throws or when the array is empty.
     */
    private static List<String> getAllExternalStoragesByExternalFileDirs() {
        gDebug.d("getAllExternalStoragesByExternalFileDirs");
        if (AppContext.get() == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                File[] externalFileDirs = ContextCompat.getExternalFilesDirs(AppContext.get(), null);
                if (externalFileDirs.length > 0) {
                    List<String> outPathList = new ArrayList<>();
                    for (File file : externalFileDirs) {
                        gDebug.d("getAllExternalStoragesByExternalFileDirs, file:" + file);
                        if (file == null) {
                            continue;
                        }
                        String path = file.getAbsolutePath();
                        int index = path.indexOf(getAndroidFileRelativePath());
                        if (index > 0) {
                            outPathList.add(path.substring(0, index - 1));
                        }
                    }
                    return outPathList;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Keeps the third token of each line shaped like dev_mount <label> <path> that has at least
     * five space-separated tokens and the label sdcard or ext_card. Example: dev_mount sdcard
     * /mnt/sdcard auto /devices/x yields /mnt/sdcard. Returns null when the file is missing or
     * reading fails, and an empty list when no line matches.
     */
    public static List<String> getSdCardPathByFile() {
        if (!new File("/system/etc/vold.fstab").exists()) {
            return null;
        }
        BufferedReader bufferedReader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader("/system/etc/vold.fstab");
            bufferedReader = new BufferedReader(fileReader);
            List<String> sdCardPathList = new ArrayList<>();
            while (bufferedReader.ready()) {
                String line = bufferedReader.readLine().trim();
                if (line.startsWith("dev_mount")) {
                    String[] lineSplits = line.split(" ");
                    if (lineSplits.length >= 5 && lineSplits[0].equals("dev_mount")) {
                        if (lineSplits[1].equals("sdcard") || lineSplits[1].equals("ext_card")) {
                            sdCardPathList.add(lineSplits[2]);
                        }
                    }
                }
            }
            return sdCardPathList;
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(fileReader);
            IOUtils.closeQuietly(bufferedReader);
        }
    }

    /**
     * Runs the mount command and collects mount points of vold-managed read-write FAT, NTFS, exFAT
     * or ext volumes. Returns an empty list when the command cannot be started or read.
     */
    public static List<String> getSdcardPathByCommand() {
        List<String> outPathList = new ArrayList<>();
        String out = "";
        try {
            // stderr is merged into stdout. The whole output is read before waiting for the
            // process to exit.
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int readLength;
            while ((readLength = inputStream.read(buffer)) != -1) {
                out += new String(buffer, 0, readLength);
            }
            inputStream.close();
            process.waitFor();
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return outPathList;
        }

        // For each line: skip asec mounts, then require vold, a filesystem name and rw in that
        // order (case-insensitive). Keep each space-separated token that starts with / and does
        // not itself contain vold. Example: /dev/block/vold/x /mnt/ext vfat rw keeps only
        // /mnt/ext, and a path repeated across lines is added once.
        final String[] lines = out.split("\n");
        for (String line : lines) {
            if (!line.toLowerCase(Locale.US).contains("asec")) { //不考虑 asec 挂载
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/")) {
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                if (!outPathList.contains(part)) {
                                    outPathList.add(part);
                                }
                            }
                        }
                    }
                }
            }
        }

        return outPathList;
    }

    /**
     * 检查路径是否位于有 Kitkat 写入问题的 SecondaryExternalStorage 上，且不在应用的 Android 文件目录内
     *
     * @param sdcardPath pathof sdcard
     * @return true：有写入问题的path；false：其它path。
     */
    public static boolean hasKitkatIssueAndNotDeletable(String sdcardPath) {
        // A path under the app's own files folder on the secondary root counts as fine even when
        // the issue exists. Example: with secondary root /storage/ABCD and the issue present,
        // /storage/ABCD/Music gives true, while /storage/ABCD/Android/data/<package>/files/x gives
        // false.
        List<String> listPath = getAllExternalStorage();
        String sdcardFilePathAndroid = getSdcardAndroidFileFolderPath();
        boolean hasKitkatIssue = hasKitkatSecondaryExternalStorageIssue();
        return hasKitkatIssue && listPath.size() >= 2 && sdcardPath.startsWith(listPath.get(1))
                && (sdcardFilePathAndroid == null || !sdcardPath.startsWith(sdcardFilePathAndroid));
    }

    /**
     * 检查是否存在 android 4.4及以上设备SecondaryExternalStorage 不可写问题。
     */
    public static boolean hasKitkatSecondaryExternalStorageIssue() {
        // Computed once. Below KitKat there is never an issue; otherwise there is one when a
        // secondary root is listed but the write probe fails. The result stays cached until
        // clearSdcardRelatedCache.
        if (sHasKitkatIssueCache == UNKNOWN) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                sHasKitkatIssueCache = NO;
            } else {
                sHasKitkatIssueCache = getAllExternalStorage().size() > 1 && !isSecondaryExternalStorageWritable() ? YES : NO;
            }
        }
        return sHasKitkatIssueCache == YES;
    }

    /**
     * 获取空闲空间最大的存储，如果为空则返回null
     *
     * @return storage info of max free sdcard
     */
    public static FileUtils.StorageInfo getMaxStorage() {
        // Skips the secondary root when it has the write issue, then keeps the storage with the
        // strictly largest available size. Because the running maximum starts at 0, a store with
        // no free space is never chosen, and null is returned when no candidate has any.
        List<String> sdcardPaths = getAllExternalStorage();
        FileUtils.StorageInfo maxStorageInfo = null;
        if (sdcardPaths != null) {
            long freeSpace = 0;
            for (String sdcardPath : sdcardPaths) {
                //在有bug的版本，不返回该second,把它从空间中排除。
                if (hasKitkatSecondaryExternalStorageIssue()) {
                    if (sdcardPath.equals(sdcardPaths.get(1))) {
                        continue;
                    }
                }

                FileUtils.StorageInfo si = FileUtils.getStorageInfo(sdcardPath);
                if (freeSpace < si.availableSize) {
                    freeSpace = si.availableSize;
                    maxStorageInfo = si;
                }
            }
        }
        return maxStorageInfo;
    }

    public static void mountMediaStorage(Context context, String path) {
        //Kitkat 及以上不发送该广播
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
            } catch (Exception e) {
                gDebug.e("mountMediaStorage failed", e);
            }
        }
    }

    /**
     * Index 0 is the primary storage that discovery adds first. Returns null only when nothing was
     * found.
     */
    public static String getDeviceStoragePath() {
        List<String> sdcardPaths = getAllExternalStorage();
        if (sdcardPaths != null && !sdcardPaths.isEmpty()) {
            return sdcardPaths.get(0);
        }
        return null;
    }

    /**
     * Index 1 is the first extra root that discovery accepted. Returns null when only the primary
     * is listed.
     */
    public static String getSecondaryExternalStoragePath() {
        List<String> sdcardPaths = getAllExternalStorage();
        if (sdcardPaths != null && sdcardPaths.size() > 1) {
            return sdcardPaths.get(1);
        }
        return null;
    }

    /**
     * 是否能向SecondaryExternalStorage写入
     *
     * @return true向SecondaryExternalStorage写入验证成功
     */
    public static boolean isSecondaryExternalStorageWritable() {
        // Probes once by making a directory on the secondary root, named after the current time in
        // milliseconds, and deleting it. Success caches YES and failure caches NO. Below KitKat
        // writability is assumed, and without a secondary root the answer is NO.
        if (sIsSecondaryExternalStorageWritableCache == UNKNOWN) {
            List<String> sdcardPaths = getAllExternalStorage();

            if (sdcardPaths != null && sdcardPaths.size() >= 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String externalPath = sdcardPaths.get(1);
                    File testFile = new File(externalPath, String.valueOf(System.currentTimeMillis()));
                    if (testFile.mkdir()) {
                        boolean deleted = testFile.delete();
                        if (!deleted) {
                            gDebug.e("Failed to delete testFile, path: " + testFile.getAbsolutePath());
                        }
                        sIsSecondaryExternalStorageWritableCache = YES;
                    } else {
                        sIsSecondaryExternalStorageWritableCache = NO;
                    }
                } else {
                    sIsSecondaryExternalStorageWritableCache = YES;
                }
            } else {
                sIsSecondaryExternalStorageWritableCache = NO;
            }
        }
        return sIsSecondaryExternalStorageWritableCache == YES;
    }

    /**
     * 获得 secondaryExternalStorage 上应用的 Android 文件目录路径，不存在 secondaryExternalStorage 时返回 null。
     */
    public static String getSdcardAndroidFileFolderPath() {
        // A non-null cache returns at once. With no secondary storage the cache stays null, so the
        // lookup reruns on each call.
        if (sSdcardFileFolderPathCache != null) {
            return sSdcardFileFolderPathCache;
        }

        findSdcardFileFolderPathAndCache();

        return sSdcardFileFolderPathCache;
    }

    /**
     * Builds <secondary root>/Android/data/<package>/files and, on KitKat and later, checks that
     * it can be created and written to; a failed check clears the writable flag. The path is
     * cached even when it is not writable, so the flag, not the path, tells whether writing works.
     */
    private static void findSdcardFileFolderPathAndCache() {
        String path = getSecondaryExternalStoragePath();
        if (path != null) {
            path = path + '/' + getAndroidFileRelativePath();
        }

        if (path == null) {
            gDebug.d("No SecondaryExternalStorage, sdcardFileFolder return null");
            return;
        }

        boolean isFileFolderWritable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            isFileFolderWritable = checkFolderWritable(new File(path));
        }

        if (!isFileFolderWritable) {
            sSdcardFileFolderPathWritable = false;
            gDebug.e(path + " not writable");
        }

        sSdcardFileFolderPathCache = path;
    }

    /**
     * Creates the folder if it is missing, then tries to create a timestamp-named subdirectory,
     * which the finally block removes whatever the outcome. Exceptions are logged, reported to
     * crash reporting and count as not writable.
     */
    private static boolean checkFolderWritable(File sdcardFileFolder) {
        if (!sdcardFileFolder.isDirectory() && !sdcardFileFolder.mkdirs()) {
            return false;
        }

        File testFile = new File(sdcardFileFolder, String.valueOf(System.currentTimeMillis()));
        try {
            return testFile.mkdir();
        } catch (Exception e) {
            gDebug.e(e);
            ThinkCrashlytics.getInstance().logException(e);
            return false;
        } finally {
            if (testFile.exists()) {
                if (!testFile.delete()) {
                    gDebug.e("Failed to delete test dir, path: " + testFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Uses reflection on StorageManager.getVolumeList and StorageVolume.getPath/isRemovable to
     * return the path of the first volume whose removable flag equals isRemovable. Reflection
     * failures are logged as warnings and give null, as does finding no matching volume.
     */
    private static String getStoragePathByStorageManager(Context context, boolean isRemovable) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeListMethod = storageManager.getClass().getMethod("getVolumeList");
            Method getPathMethod = volumeClass.getMethod("getPath");
            Method isRemovableMethod = volumeClass.getMethod("isRemovable");
            Object result = getVolumeListMethod.invoke(storageManager);
            int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolume = Array.get(result, i);
                String path = (String) getPathMethod.invoke(storageVolume);
                boolean removable = (Boolean) isRemovableMethod.invoke(storageVolume);
                if (isRemovable == removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            gDebug.w(e);
        } catch (InvocationTargetException e) {
            gDebug.w(e);
        } catch (NoSuchMethodException e) {
            gDebug.w(e);
        } catch (IllegalAccessException e) {
            gDebug.w(e);
        }

        return null;
    }

    /**
     * secondaryExternalStorage 上应用的 Android 文件目录是否可写。
     */
    public static boolean isSdcardFileFolderPathWritable() {
        // The global config switch forces false before any probing.
        if (GlobalConfigController.INSTANCE.isForceSdcardFileFolderNotWritable()) {
            return false;
        }

        // Runs the lookup that sets the flag only when no path is cached yet. With no secondary
        // storage the flag stays at its current value, true by default.
        if (sSdcardFileFolderPathCache == null) {
            findSdcardFileFolderPathAndCache();
        }
        return sSdcardFileFolderPathWritable;
    }

    /**
     * Relative path of the app's files folder under a storage root. It requires AppContext.get()
     * to be non-null.
     */
    public static String getAndroidFileRelativePath() {
        return "Android/data/" + AppContext.get().getPackageName() + "/files";
    }

    /**
     * Resets every cached answer to its initial state, so the next call rediscovers storage and
     * probes writability again.
     */
    public static void clearSdcardRelatedCache() {
        sHasKitkatIssueCache = UNKNOWN;
        sSdcardFileFolderPathWritable = true;
        sSdcardFileFolderPathCache = null;
        clearSdcardPathsCache();
        sIsSecondaryExternalStorageWritableCache = UNKNOWN;
    }
}
