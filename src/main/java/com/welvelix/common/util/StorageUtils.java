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

/**
 * Finds the primary external storage and any sdcards. The result of one scan is cached for the
 * whole process until clearCache() is called.
 */
public class StorageUtils {
    private static final ThLog gDebug = ThLog.createCommonLogger("StorageUtils");
    private static List<StorageData> gExternalStorageCache;
    /**
     * When false, the mount command source is only tried below API 21.
     */
    private static boolean gUseMountCommandToFindSdcardForLollipopAndUp = false;

    public static void setUseMountCommandToFindSdcardForLollipopAndUp(boolean value) {
        gUseMountCommandToFindSdcardForLollipopAndUp = value;
    }

    /**
     * Returns null unless there are at least two entries, because the first entry is the primary
     * external storage whenever that is present.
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
     * The cached list is never handed out directly. Callers get a copy and the cache keeps its
     * own, so a caller adding to the result (as getAllStorage does) leaves the cache unchanged.
     */
    public static synchronized ArrayList<StorageData> getAllExternalStorage(boolean useMemoryCache) {
        ArrayList<StorageData> arrayList;
        synchronized (StorageUtils.class) {
            if (useMemoryCache) {
                List<StorageData> list = gExternalStorageCache;
                if (list != null) {
                    return new ArrayList<>(list);
                }
            }
            arrayList = findAllExternalStorage();
            gExternalStorageCache = new ArrayList(arrayList);
        }
        return arrayList;
    }

    public static ArrayList<StorageData> getAllExternalStorage() {
        return getAllExternalStorage(true);
    }

    /**
     * Internal storage is appended last, so external and sdcard entries win over it in
     * getStorageTypeOfPath and getStorageDataOfType.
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

    public static StorageData getStorageDataOfType(StorageType storageType) {
        for (StorageData storageData : getAllStorage(true)) {
            if (storageData.getStorageType() == storageType) {
                return storageData;
            }
        }
        return null;
    }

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
     * Order is the primary external storage, then sdcards from the first source that yields any. A
     * path is only added when checkIfExist accepts it, and never twice.
     */
    private static ArrayList<StorageData> findAllExternalStorage() {
        gDebug.d("==> findAllExternalStorage");
        ArrayList<StorageData> arrayList = new ArrayList<>();
        HashSet hashSet = new HashSet();
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory != null) {
            gDebug.d("Add device storage: " + externalStorageDirectory.getAbsolutePath());
            arrayList.add(new StorageData(StorageType.ExternalStorage, externalStorageDirectory.getAbsolutePath()));
            hashSet.add(externalStorageDirectory.getAbsolutePath());
        } else {
            gDebug.d("Device storage is null");
        }
        // Each following source is only tried when none before it found an sdcard
        int size = arrayList.size();
        gDebug.d("Get sdcard from ExternalFileDir");
        if (Build.VERSION.SDK_INT >= 19) {
            // The primary storage also shows up here; the hash set keeps it from being listed
            // again as an sdcard.
            List<String> allExternalStoragesByExternalFileDirs = getAllExternalStoragesByExternalFileDirs();
            if (allExternalStoragesByExternalFileDirs != null && allExternalStoragesByExternalFileDirs.size() > 0) {
                for (String path : allExternalStoragesByExternalFileDirs) {
                    if (checkIfExist(path) && !hashSet.contains(path)) {
                        gDebug.d("Add sdcard by Android ExternalFileDirs: " + path);
                        arrayList.add(new StorageData(StorageType.SdCard, path));
                        hashSet.add(path);
                    }
                }
            }
        }
        if (arrayList.size() > size) {
            return arrayList;
        }
        // Takes the first volume reported as removable.
        String storagePathByStorageManager = getStoragePathByStorageManager(AppContext.get(), true);
        gDebug.d("Get sdcard by StorageManager:" + storagePathByStorageManager);
        if (checkIfExist(storagePathByStorageManager) && !hashSet.contains(storagePathByStorageManager)) {
            gDebug.d("Add sdcard by StorageManager:" + storagePathByStorageManager);
            arrayList.add(new StorageData(StorageType.SdCard, storagePathByStorageManager));
            hashSet.add(storagePathByStorageManager);
        }
        if (arrayList.size() > size) {
            return arrayList;
        }
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        gDebug.d("get storage by SECONDARY_STORAGE: " + secondaryStorage);
        if (checkIfExist(secondaryStorage) && !hashSet.contains(secondaryStorage)) {
            gDebug.d("Add sdcard by SECONDARY_STORAGE:" + secondaryStorage);
            arrayList.add(new StorageData(StorageType.SdCard, secondaryStorage));
            hashSet.add(secondaryStorage);
        }
        if (arrayList.size() > size) {
            return arrayList;
        }
        if (Build.VERSION.SDK_INT < 21 || gUseMountCommandToFindSdcardForLollipopAndUp) {
            gDebug.d("Get sdcard from Command");
            List<String> sdcardPathByCommand = getSdcardPathByCommand();
            if (sdcardPathByCommand != null) {
                Iterator<String> it = sdcardPathByCommand.iterator();
                while (it.hasNext()) {
                    String next = it.next();
                    if (checkIfExist(next) && !hashSet.contains(next)) {
                        gDebug.d("Add sdcard by Command: " + next);
                        arrayList.add(new StorageData(StorageType.SdCard, next));
                        hashSet.add(next);
                    }
                }
            }
            if (arrayList.size() > size) {
                return arrayList;
            }
        }
        gDebug.d("Get sdcard from File");
        List<String> sdCardPathByFile = getSdCardPathByFile();
        if (sdCardPathByFile != null) {
            for (String path : sdCardPathByFile) {
                if (checkIfExist(path) && !hashSet.contains(path)) {
                    gDebug.d("Add sdcard by file: " + path);
                    arrayList.add(new StorageData(StorageType.SdCard, path));
                    hashSet.add(path);
                }
            }
        }
        return arrayList;
    }

    /**
     * Null paths, missing paths and paths whose reported total size is not positive are all
     * rejected.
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
     * Turns each app files directory into its volume root, e.g.
     * "/storage/sd1/Android/data/com.example/files" becomes "/storage/sd1". Entries without that
     * suffix are skipped, and any exception yields null.
     */
    private static List<String> getAllExternalStoragesByExternalFileDirs() {
        gDebug.d("getAllExternalStoragesByExternalFileDirs");
        if (AppContext.get() != null && Build.VERSION.SDK_INT >= 19) {
            try {
                File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(AppContext.get(), null);
                if (externalFilesDirs.length > 0) {
                    ArrayList arrayList = new ArrayList();
                    for (File file : externalFilesDirs) {
                        gDebug.d("getAllExternalStoragesByExternalFileDirs, file:" + file);
                        if (file == null) {
                            continue;
                        }
                        String absolutePath = file.getAbsolutePath();
                        int indexOf = absolutePath.indexOf(getAndroidFileRelativePath(AppContext.get().getPackageName()));
                        // A match at 0 would leave no root before the separator.
                        if (indexOf > 0) {
                            // Strip the app specific part and the separator before it
                            arrayList.add(absolutePath.substring(0, indexOf - 1));
                        }
                    }
                    return arrayList;
                }
                return null;
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the file is absent or reading fails, and an empty list when no line
     * matches.
     */
    private static List<String> getSdCardPathByFile() {
        if (new File("/system/etc/vold.fstab").exists()) {
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                try {
                    fileReader = new FileReader("/system/etc/vold.fstab");
                    bufferedReader = new BufferedReader(fileReader);
                    ArrayList arrayList = new ArrayList();
                    while (bufferedReader.ready()) {
                        String trim = bufferedReader.readLine().trim();
                        if (trim.startsWith("dev_mount")) {
                            // Format: dev_mount <label> <mount_point> <part> <sysfs_path...>
                            String[] split = trim.split(" ");
                            // Fields are split on single spaces, so five are needed. Only the
                            // sdcard and ext_card labels count, and field 2 is the mount point.
                            if (split.length >= 5 && split[0].equals("dev_mount") && (split[1].equals("sdcard") || split[1].equals("ext_card"))) {
                                arrayList.add(split[2]);
                            }
                        }
                    }
                    return arrayList;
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
     * Returns an empty list, never null, when the command fails.
     */
    private static List<String> getSdcardPathByCommand() {
        ArrayList arrayList = new ArrayList();
        StringBuilder sb = new StringBuilder();
        try {
            Process start = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            InputStream inputStream = start.getInputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int readCount = inputStream.read(buffer);
                if (readCount == -1) {
                    break;
                }
                sb.append(new String(buffer, 0, readCount));
            }
            inputStream.close();
            start.waitFor();
        } catch (Exception e) {
            gDebug.e(e.getMessage(), e);
            return arrayList;
        }
        for (String line : sb.toString().split("\n")) {
            // Keeps lines naming vold, then one of the listed file systems, then rw, in that
            // order. Lines mentioning asec are dropped.
            if (!line.toLowerCase(Locale.US).contains("asec") && line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                for (String token : line.split(" ")) {
                    // Every absolute token on a matching line is taken except the vold device
                    // itself; duplicates across lines are dropped.
                    if (token.startsWith("/") && !token.toLowerCase(Locale.US).contains("vold") && !arrayList.contains(token)) {
                        arrayList.add(token);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Reflects on StorageVolume and returns the path of the first volume whose removable flag
     * equals removable. Returns null when none matches or a reflection step fails; other
     * exceptions are not caught here.
     */
    private static String getStoragePathByStorageManager(Context context, boolean removable) {
        StorageManager storageManager = (StorageManager) context.getSystemService("storage");
        try {
            Class<?> cls = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeListMethod = storageManager.getClass().getMethod("getVolumeList", new Class[0]);
            Method getPathMethod = cls.getMethod("getPath", new Class[0]);
            Method isRemovableMethod = cls.getMethod("isRemovable", new Class[0]);
            Object volumeList = getVolumeListMethod.invoke(storageManager, new Object[0]);
            int length = Array.getLength(volumeList);
            for (int i = 0; i < length; i++) {
                Object volume = Array.get(volumeList, i);
                String path = (String) getPathMethod.invoke(volume, new Object[0]);
                if (removable == ((Boolean) isRemovableMethod.invoke(volume, new Object[0])).booleanValue()) {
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
     * Returns the type of the first entry, in getAllStorage order, whose path is a string prefix
     * of filePath, or null if none is. filePath must not be null.
     */
    public static StorageType getStorageTypeOfPath(String filePath) {
        for (StorageData storageData : getAllStorage(true)) {
            if (filePath.startsWith(storageData.getStoragePath())) {
                return storageData.getStorageType();
            }
        }
        return null;
    }

    public static String getAndroidFileRelativePath(String packageName) {
        return "Android/data/" + packageName + "/files";
    }

    /**
     * The next getAllExternalStorage call rescans even with useMemoryCache set.
     */
    public static void clearCache() {
        gExternalStorageCache = null;
    }
}
