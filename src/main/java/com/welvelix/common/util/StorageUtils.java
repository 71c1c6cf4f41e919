/*
 * Builds the device's list of storage roots: the primary external storage, any SD card paths, and
 * on request the internal data directory, each wrapped as a StorageData with its StorageType.
 * findAllExternalStorage probes SD card sources in a fixed order and stops at the first source
 * that adds a usable path. The order is app external file dirs, the StorageManager volume list
 * through reflection, the SECONDARY_STORAGE variable, the mount command (before Lollipop or when
 * enabled), then vold.fstab. Every candidate must exist and report a nonzero total size, and paths
 * are deduplicated across sources. Results sit in a static cache that the public getters read and
 * copy, and clearCache or a call with useMemoryCache false forces a fresh scan.
 */
package com.welvelix.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.ContextCompat;

import com.welvelix.common.AppContext;
import com.welvelix.common.ThLog;
import com.melbenex.feature.scan.bean.StorageData;
import com.melbenex.feature.scan.bean.StorageType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class StorageUtils {
    private static final ThLog gDebug = ThLog.createCommonLogger("StorageUtils");
    /**
     * Last scan result. It is only ever replaced as a whole and handed out as copies, so callers
     * can edit their lists without touching it. Null means the next cached read rescans.
     */
    private static List<StorageData> gExternalStorageCache;
    /**
     * When true, the mount command probe also runs on Lollipop and later; before Lollipop it runs
     * regardless. Cached results keep the old outcome until the cache is cleared or bypassed.
     */
    private static boolean gUseMountCommandToFindSdcardForLollipopAndUp = false;

    public static void setUseMountCommandToFindSdcardForLollipopAndUp(boolean value) {
        gUseMountCommandToFindSdcardForLollipopAndUp = value;
    }

    /**
     * Returns the first SdCard path, but only when the cached list holds more than one entry. With
     * just the primary storage, or no entries, it returns null.
     */
    public static String getSDCardStoragePath() {
        List<StorageData> allExternalStorage = getAllExternalStorage(true);
        if (allExternalStorage != null && allExternalStorage.size() > 1) {
            for (StorageData storageData : allExternalStorage) {
                if (storageData.getStorageType() == StorageType.SdCard) {
                    return storageData.getStoragePath();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Holds the class lock for both the cache check and the scan, so concurrent callers of this
     * method never scan at once. On a hit it returns a copy of the cache. On a miss it scans,
     * stores a copy and returns the scanned list itself, so in both cases the caller owns the
     * returned list.
     */
    public static synchronized ArrayList<StorageData> getAllExternalStorage(boolean useMemoryCache) {
        ArrayList<StorageData> storageList;
        synchronized (StorageUtils.class) {
            if (useMemoryCache) {
                List<StorageData> cache = gExternalStorageCache;
                if (cache != null) {
                    return new ArrayList<>(cache);
                }
            }
            storageList = findAllExternalStorage();
            gExternalStorageCache = new ArrayList(storageList);
        }
        return storageList;
    }

    public static ArrayList<StorageData> getAllExternalStorage() {
        return getAllExternalStorage(true);
    }

    /**
     * Appends the internal data directory after the external entries. Because the list is the
     * caller's own copy, this entry never reaches the cache. Being last, it is tried after every
     * external root by lookups that walk the list in order.
     */
    public static ArrayList<StorageData> getAllStorage(boolean useMemoryCache) {
        ArrayList<StorageData> allExternalStorage = getAllExternalStorage(useMemoryCache);
        File dataDirectory = Environment.getDataDirectory();
        if (dataDirectory != null) {
            gDebug.d("Add internal storage: " + dataDirectory.getAbsolutePath());
            allExternalStorage.add(new StorageData(StorageType.InternalStorage, dataDirectory.getAbsolutePath()));
        } else {
            gDebug.d("Internal storage is null");
        }
        return allExternalStorage;
    }

    /**
     * Walks the cached external list plus internal storage and returns the first entry of the
     * requested type, or null when none has it.
     */
    public static StorageData getStorageDataOfType(StorageType storageType) {
        for (StorageData storageData : getAllStorage(true)) {
            if (storageData.getStorageType() == storageType) {
                return storageData;
            }
        }
        return null;
    }

    /**
     * Same SdCard test as getSDCardStoragePath, but without its requirement of more than one
     * entry.
     */
    public static boolean hasSdCard() {
        List<StorageData> allExternalStorage = getAllExternalStorage();
        if (allExternalStorage == null || allExternalStorage.isEmpty()) {
            return false;
        }
        for (StorageData storageData : allExternalStorage) {
            if (storageData.getStorageType() == StorageType.SdCard) {
                return true;
            }
        }
        return false;
    }

    /**
     * Primary storage is listed first as ExternalStorage, and every later entry is SdCard.
     * addedPaths keeps a path from being listed twice when several sources report it.
     */
    private static ArrayList<StorageData> findAllExternalStorage() {
        gDebug.d("==> findAllExternalStorage");
        ArrayList<StorageData> storageList = new ArrayList<>();
        HashSet addedPaths = new HashSet();
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null) {
            gDebug.d("Add device storage: " + externalStorageDirectory.getAbsolutePath());
            storageList.add(new StorageData(StorageType.ExternalStorage, externalStorageDirectory.getAbsolutePath()));
            addedPaths.add(externalStorageDirectory.getAbsolutePath());
        } else {
            gDebug.d("Device storage is null");
        }
        // Each following source is only tried when none before it found an sdcard
        int sizeBeforeSdcards = storageList.size();
        gDebug.d("Get sdcard from ExternalFileDir");
        // getExternalFilesDirs gives one app directory per mounted volume. A stripped root equal
        // to the primary path is skipped by the addedPaths check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            List<String> allExternalStoragesByExternalFileDirs = getAllExternalStoragesByExternalFileDirs();
            if (allExternalStoragesByExternalFileDirs != null && allExternalStoragesByExternalFileDirs.size() > 0) {
                for (String path : allExternalStoragesByExternalFileDirs) {
                    if (checkIfExist(path) && !addedPaths.contains(path)) {
                        gDebug.d("Add sdcard by Android ExternalFileDirs: " + path);
                        storageList.add(new StorageData(StorageType.SdCard, path));
                        addedPaths.add(path);
                    }
                }
            }
        }
        // Compares with the count taken after the primary entry, so any growth means this source
        // found an SD card.
        if (storageList.size() > sizeBeforeSdcards) {
            return storageList;
        }
        // Passing true asks for the first removable volume.
        String storagePathByStorageManager = getStoragePathByStorageManager(AppContext.get(), true);
        gDebug.d("Get sdcard by StorageManager:" + storagePathByStorageManager);
        if (checkIfExist(storagePathByStorageManager) && !addedPaths.contains(storagePathByStorageManager)) {
            gDebug.d("Add sdcard by StorageManager:" + storagePathByStorageManager);
            storageList.add(new StorageData(StorageType.SdCard, storagePathByStorageManager));
            addedPaths.add(storagePathByStorageManager);
        }
        if (storageList.size() > sizeBeforeSdcards) {
            return storageList;
        }
        // An unset variable gives null, which checkIfExist rejects.
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        gDebug.d("get storage by SECONDARY_STORAGE: " + secondaryStorage);
        if (checkIfExist(secondaryStorage) && !addedPaths.contains(secondaryStorage)) {
            gDebug.d("Add sdcard by SECONDARY_STORAGE:" + secondaryStorage);
            storageList.add(new StorageData(StorageType.SdCard, secondaryStorage));
            addedPaths.add(secondaryStorage);
        }
        if (storageList.size() > sizeBeforeSdcards) {
            return storageList;
        }
        // Runs the mount probe only before Lollipop or when the flag is set. Otherwise control
        // falls straight through to vold.fstab.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || gUseMountCommandToFindSdcardForLollipopAndUp) {
            gDebug.d("Get sdcard from Command");
            List<String> sdcardPathByCommand = getSdcardPathByCommand();
            if (sdcardPathByCommand != null) {
                Iterator<String> it = sdcardPathByCommand.iterator();
                while (it.hasNext()) {
                    String path = it.next();
                    if (checkIfExist(path) && !addedPaths.contains(path)) {
                        gDebug.d("Add sdcard by Command: " + path);
                        storageList.add(new StorageData(StorageType.SdCard, path));
                        addedPaths.add(path);
                    }
                }
            }
            if (storageList.size() > sizeBeforeSdcards) {
                return storageList;
            }
        }
        gDebug.d("Get sdcard from File");
        // Last resort. The list is returned whether or not this step added anything, so it may
        // hold only the primary entry or be empty.
        List<String> sdCardPathByFile = getSdCardPathByFile();
        if (sdCardPathByFile != null) {
            for (String path : sdCardPathByFile) {
                if (checkIfExist(path) && !addedPaths.contains(path)) {
                    gDebug.d("Add sdcard by file: " + path);
                    storageList.add(new StorageData(StorageType.SdCard, path));
                    addedPaths.add(path);
                }
            }
        }
        return storageList;
    }

    /**
     * A path counts only when it is non-null, exists on disk, and FileUtils reports storage info
     * with a total size above zero, which excludes empty mount points.
     */
    private static boolean checkIfExist(String sdcardPath) {
        if (sdcardPath != null) {
            if (new File(sdcardPath).exists()) {
                FileUtils.StorageInfo storageInfo = FileUtils.getStorageInfo(sdcardPath);
                if (storageInfo != null && storageInfo.totalSize > 0) {
                    gDebug.d("SdcardPath: " + sdcardPath + " exist.");
                    return true;
                }
                gDebug.d(sdcardPath + " total size is 0. Not set it as storage.");
            } else {
                gDebug.d(sdcardPath + " doesn't exist. Not set it as storage.");
            }
        }
        return false;
    }

    /**
     * Returns null when there is no context, the call throws, or the array is empty. Otherwise it
     * returns a possibly empty list of volume roots.
     */
    private static List<String> getAllExternalStoragesByExternalFileDirs() {
        gDebug.d("getAllExternalStoragesByExternalFileDirs");
        if (AppContext.get() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(AppContext.get(), null);
                if (externalFilesDirs.length > 0) {
                    ArrayList paths = new ArrayList();
                    for (File file : externalFilesDirs) {
                        gDebug.d("getAllExternalStoragesByExternalFileDirs, file:" + file);
                        if (file == null) {
                            continue;
                        }
                        String absolutePath = file.getAbsolutePath();
                        // For /storage/ABCD-1234/Android/data/com.example/files the relative part
                        // is found just after a slash, and /storage/ABCD-1234 is kept. An index of
                        // -1 (not found) or 0 is dropped.
                        int relativePathIndex = absolutePath.indexOf(getAndroidFileRelativePath(AppContext.get().getPackageName()));
                        if (relativePathIndex > 0) {
                            // Strip the app specific part and the separator before it
                            paths.add(absolutePath.substring(0, relativePathIndex - 1));
                        }
                    }
                    return paths;
                }
                return null;
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the vold configuration file line by line. Any exception, including one from trimming a
     * null line, yields null rather than a partial list. Both readers are closed in finally on
     * every path.
     */
    private static List<String> getSdCardPathByFile() {
        if (new File("/system/etc/vold.fstab").exists()) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                try {
                    fileReader = new FileReader("/system/etc/vold.fstab");
                    bufferedReader = new BufferedReader(fileReader);
                    ArrayList paths = new ArrayList();
                    while (bufferedReader.ready()) {
                        String line = bufferedReader.readLine().trim();
                        if (line.startsWith("dev_mount")) {
                            // Format: dev_mount <label> <mount_point> <part> <sysfs_path...>
                            String[] split = line.split(" ");
                            // Keeps the mount point only for lines of at least five tokens
                            // labelled sdcard or ext_card, so dev_mount sdcard /mnt/sdcard auto
                            // /devices/x gives /mnt/sdcard.
                            if (split.length >= 5 && split[0].equals("dev_mount") && (split[1].equals("sdcard") || split[1].equals("ext_card"))) {
                                paths.add(split[2]);
                            }
                        }
                    }
                    return paths;
                } catch (Exception unused) {
                    return null;
                }
            } finally {
                IOUtils.closeQuietly(fileReader);
                IOUtils.closeQuietly(bufferedReader);
            }
        }
        return null;
    }

    /**
     * Runs mount with stderr merged into stdout, reads all output, then waits for the process. On
     * any failure it logs and returns an empty list, not null.
     */
    private static List<String> getSdcardPathByCommand() {
        ArrayList paths = new ArrayList();
        StringBuilder sb = new StringBuilder();
        try {
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int readCount = inputStream.read(buffer);
                if (readCount == -1) {
                    break;
                }
                // Each chunk is decoded on its own with the default charset.
                sb.append(new String(buffer, 0, readCount));
            }
            inputStream.close();
            process.waitFor();
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return paths;
        }
        for (String line : sb.toString().split("\n")) {
            // Keeps rw lines that mention vold and one of the listed filesystems,
            // case-insensitively, and skips asec lines. From such a line every absolute token
            // without vold is added once, so /dev/block/vold/179:1 /mnt/extsd vfat rw gives
            // /mnt/extsd.
            if (!line.toLowerCase(Locale.US).contains("asec") && line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                for (String token : line.split(" ")) {
                    if (token.startsWith("/") && !token.toLowerCase(Locale.US).contains("vold") && !paths.contains(token)) {
                        paths.add(token);
                    }
                }
            }
        }
        return paths;
    }

    /**
     * Uses reflection for StorageManager.getVolumeList and for StorageVolume.getPath and
     * isRemovable. It returns the path of the first volume whose removable flag equals the
     * argument. The four caught reflection exceptions are logged and give null, as does a list
     * with no match.
     */
    private static String getStoragePathByStorageManager(Context context, boolean removable) {
        StorageManager storageManager = (StorageManager) context.getSystemService("storage");
        try {
            Class<?> cls = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeListMethod = storageManager.getClass().getMethod("getVolumeList");
            Method getPathMethod = cls.getMethod("getPath");
            Method isRemovableMethod = cls.getMethod("isRemovable");
            Object volumeList = getVolumeListMethod.invoke(storageManager);
            int length = Array.getLength(volumeList);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumeList, i);
                String path = (String) getPathMethod.invoke(volume);
                if (removable == (Boolean) isRemovableMethod.invoke(volume)) {
                    return path;
                }
            }
            return null;
        } catch (ClassNotFoundException e) {
            gDebug.w(e);
            return null;
        } catch (InvocationTargetException e) {
            gDebug.w(e);
            return null;
        } catch (NoSuchMethodException e) {
            gDebug.w(e);
            return null;
        } catch (IllegalAccessException e) {
            gDebug.w(e);
            return null;
        }
    }

    /**
     * Matches by plain string prefix against the cached list plus internal storage, in list order.
     * The first root that prefixes the path decides, and the result is null when none does.
     */
    public static StorageType getStorageTypeOfPath(String filePath) {
        for (StorageData storageData : getAllStorage(true)) {
            if (filePath.startsWith(storageData.getStoragePath())) {
                return storageData.getStorageType();
            }
        }
        return null;
    }

    /**
     * Has no leading separator, so indexOf on a full path lands just after the slash that precedes
     * it.
     */
    public static String getAndroidFileRelativePath(String packageName) {
        return "Android/data/" + packageName + "/files";
    }

    /**
     * Only drops the cache; the next cached read triggers a full rescan.
     */
    public static void clearCache() {
        gExternalStorageCache = null;
    }
}
