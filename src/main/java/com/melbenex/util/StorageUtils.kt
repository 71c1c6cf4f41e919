package com.melbenex.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.melbenex.feature.scan.bean.StorageData
import com.melbenex.feature.scan.bean.StorageType
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import kotlin.text.Charsets

/**
 * Call init before the first scan, because findAllExternalStorage reads mAppContext and a lateinit
 * access would throw.
 */
object StorageUtils {

    private const val TAG = "StorageUtils"

    /**
     * Whether to also use shell command "mount" to find all external storage under Android 5.0 or higher.
     * Default is false, that means only the other lookups are used there.
     */
    private var useMountCommandToFindSdcardForLollipopAndUp = false

    private lateinit var mAppContext: Context

    /**
     * Null means no scan has run yet or the cache was cleared. Callers get copies, so they never
     * hold this list itself.
     */
    private var externalStorageCache: MutableList<StorageData>? = null

    fun init(context: Context) {
        // The application context is kept rather than the caller's, so a short-lived caller such
        // as an Activity is not retained by this object.
        mAppContext = context.applicationContext
    }


    /**
     * Set whether can use shell command 'mount' to find all sdcard on Android 5.0 or higher version.
     *
     * @param value Use shell mount command to find all sdcard path.
     */
    fun setUseMountCommandToFindSdcardForLollipopAndUp(value: Boolean) {
        // This only affects later scans. A cached result stays until clearCache runs or a caller
        // passes useMemoryCache = false.
        this.useMountCommandToFindSdcardForLollipopAndUp = value
    }

    /**
     * Get external storage path of SD card
     *
     */
    fun getSDCardStoragePath(): String? {
        // The list starts with device storage when there is any, so a single entry is taken to
        // hold no sd card. A lone SdCard entry, which happens when device storage was null, also
        // yields null.
        val storageList = getAllExternalStorage(true)
        if (storageList.size > 1) {
            storageList.forEach { storageData ->
                if (storageData.storageType === StorageType.SdCard) {
                    return storageData.storagePath
                }
            }
        }
        return null
    }


    /**
     * Reading and replacing the cache are synchronized together. On a miss the caller gets the
     * fresh list and the cache keeps its own copy, so changes made by a caller never reach the
     * cache.
     */
    @Synchronized fun getAllExternalStorage(useMemoryCache: Boolean): ArrayList<StorageData> {
        if (useMemoryCache && externalStorageCache != null) {
            return ArrayList(this.externalStorageCache!!)
        }
        val externalStorageList = findAllExternalStorage()
        externalStorageCache = ArrayList(externalStorageList)
        return externalStorageList
    }

    fun getAllExternalStorage(): ArrayList<StorageData> {
        return getAllExternalStorage(true)
    }

    /**
     * Get all storage include ExternalStorage + InternalStorage
     */
    fun getAllStorage(useMemoryCache: Boolean): ArrayList<StorageData> {

        // This list is a copy, so appending internal storage leaves the cache untouched. Internal
        // storage always comes after every external entry.
        val list = getAllExternalStorage(useMemoryCache)

        // Add internal storage
        val internalDirectory = Environment.getDataDirectory()
        if (internalDirectory != null) {
            Log.d(TAG, "Add internal storage: ${internalDirectory.absolutePath}")
            list.add(
                StorageData(
                    StorageType.InternalStorage,
                    internalDirectory.absolutePath
                )
            )
        } else {
            Log.d(TAG, "Internal storage is null")
        }
        return list
    }

    /**
     * Get StorageData of the storage type.
     * This would return the first one found, if any exist.
     *
     * @param storageType The type need to get
     * @return Get StorageData of the storage type.
     */
    fun getStorageDataOfType(storageType: StorageType): StorageData? {
        // The order is device storage, then sd cards, then internal storage, so the first match
        // follows that order.
        val storageList = getAllStorage(true)
        for (data in storageList) {
            if (data.storageType === storageType) {
                return data
            }
        }
        return null
    }


    /**
     * Whether this device has sd card.
     *
     * @return Whether this device has sd card.
     */
    fun hasSdCard(): Boolean {
        val externalStorageList = getAllExternalStorage()
        if (externalStorageList.isEmpty()) {
            return false
        }
        for (data in externalStorageList) {
            if (data.storageType === StorageType.SdCard) {
                return true
            }
        }
        return false
    }

    /**
     * Find all exist external storage on current device.
     * It could find both device storage and sdcard if exist on current device.
     */
    private fun findAllExternalStorage(): ArrayList<StorageData> {
        Log.d(TAG, "==> findAllExternalStorage")
        val list: ArrayList<StorageData> = ArrayList()
        // Holds every path already added, so the same volume found by two lookups appears once.
        val cache: MutableSet<String> = HashSet()

        // Add device storage path
        val deviceStorageDir: File? = Environment.getExternalStorageDirectory()
        if (deviceStorageDir != null) {
            Log.d(TAG, "Add device storage: " + deviceStorageDir.absolutePath)
            list.add(StorageData(StorageType.ExternalStorage, deviceStorageDir.absolutePath))
            cache.add(deviceStorageDir.absolutePath)
        } else {
            Log.d(TAG, "Device storage is null")
        }
        // originalSize is 0 or 1. The lookups below run from most to least reliable, and each one
        // is skipped once an earlier one has added any sd card.
        val originalSize = list.size
        // Try best to add sdcard path
        var tempSdcardPath: String?

        // From Android 4.4, App can use all external storage path through context.getExternalFilesDirs()
        Log.d(TAG, "Get sdcard from ExternalFileDir")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Device storage usually comes back here too. The cache check drops it, so only the
            // other volumes become SdCard entries.
            val paths = getAllExternalStoragesByExternalFileDirs()
            if (paths != null && paths.isNotEmpty()) {
                for (externalStoragePath in paths) {
                    if (checkIfExist(externalStoragePath) &&
                        !cache.contains(externalStoragePath)
                    ) {
                        Log.d(
                            TAG,
                            "Add sdcard by Android ExternalFileDirs: $externalStoragePath"
                        )
                        val storage = StorageData(StorageType.SdCard, externalStoragePath)
                        list.add(storage)
                        cache.add(externalStoragePath)
                    }
                }
            }
        }

        // If find sdcard in previous scan then don't do next scan.
        if (list.size > originalSize) {
            return list
        }

        // Look up the removable volume through StorageManager / StorageVolume by reflection.
        tempSdcardPath = getStoragePathByStorageManager(mAppContext, true)
        // Asks for the first removable volume only, so at most one path comes from this step.
        if (tempSdcardPath != null) {
            Log.d(TAG, "Get sdcard by StorageManager:$tempSdcardPath")
            if (checkIfExist(tempSdcardPath) &&
                !cache.contains(tempSdcardPath)
            ) {
                Log.d(TAG, "Add sdcard by StorageManager:$tempSdcardPath")
                list.add(StorageData(StorageType.SdCard, tempSdcardPath))
                cache.add(tempSdcardPath)
            }
        }

        // If find sdcard in previous scan then don't do next scan
        if (list.size > originalSize) {
            return list
        }
        tempSdcardPath = System.getenv("SECONDARY_STORAGE")
        if (tempSdcardPath != null) {
            Log.d(TAG, "get storage by SECONDARY_STORAGE: $tempSdcardPath")
            if (checkIfExist(tempSdcardPath) &&
                !cache.contains(tempSdcardPath)
            ) {
                Log.d(TAG, "Add sdcard by SECONDARY_STORAGE:$tempSdcardPath")
                val storage = StorageData(StorageType.SdCard, tempSdcardPath)
                list.add(storage)
                cache.add(tempSdcardPath)
            }
        }

        // If find sdcard in previous scan then don't do next scan
        if (list.size > originalSize) {
            return list
        }
        // On Lollipop and later, the mount command is used only when the flag has been set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || useMountCommandToFindSdcardForLollipopAndUp) {
            // Parse the output of the shell command "mount".
            Log.d(TAG, "Get sdcard from Command")
            val tempSdcardList = getSdcardPathByCommand()
            for (sdcardPath in tempSdcardList) {
                if (checkIfExist(sdcardPath) &&
                    !cache.contains(sdcardPath)
                ) {
                    Log.d(TAG, "Add sdcard by Command: $sdcardPath")
                    val storage = StorageData(StorageType.SdCard, sdcardPath)
                    list.add(storage)
                    cache.add(sdcardPath)
                }
            }
        }

        // If find sdcard in previous scan then don't do next scan
        if (list.size > originalSize) {
            return list
        }

        // Last try: read the sdcard mount points from /system/etc/vold.fstab
        Log.d(TAG, "Get sdcard from File")
        // Null when the file is missing or cannot be read. An empty list when no line matches.
        val tempSdcardList = getSdCardPathByFile()
        if (tempSdcardList != null) {
            for (sdcardPath in tempSdcardList) {
                if (checkIfExist(sdcardPath) &&
                    !cache.contains(sdcardPath)
                ) {
                    Log.d(TAG, "Add sdcard by file: $sdcardPath")
                    val storage = StorageData(StorageType.SdCard, sdcardPath)
                    list.add(storage)
                    cache.add(sdcardPath)
                }
            }
        }
        return list
    }

    /**
     * Simple check if the path exist in this device.
     *
     * @param sdcardPath The path need to check.
     * @return Whether the input path exists and has a total size above 0.
     */
    private fun checkIfExist(sdcardPath: String?): Boolean {
        // A null path, a missing path or a path with a total size of 0 is never reported as
        // storage.
        if (sdcardPath != null) {
            val file = File(sdcardPath)
            if (file.exists()) {
                val storageInfo: StorageInfo = getStorageInfo(sdcardPath)
                if (storageInfo.totalSize > 0) {
                    Log.d(TAG, "SdcardPath: $sdcardPath exist.")
                    return true
                } else {
                    Log.d(TAG, "$sdcardPath total size is 0. Not set it as storage.")
                }
            } else {
                Log.d(TAG, "$sdcardPath doesn't exist. Not set it as storage.")
            }
        }
        return false
    }

    /**
     * If device Android version >= 4.4, use context.getExternalFilesDirs will got all external storage path of current device.
     *
     * @return All external storage path of current device.
     */
    private fun getAllExternalStoragesByExternalFileDirs(): MutableList<String>? {
        Log.d(TAG, "getAllExternalStoragesByExternalFileDirs")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                val files = ContextCompat.getExternalFilesDirs(mAppContext, null)
                if (files.isNotEmpty()) {
                    val paths: MutableList<String> = ArrayList()
                    files.forEach { file: File? ->
                        Log.d(TAG, "getAllExternalStoragesByExternalFileDirs, file:$file")
                        if (file == null) return@forEach
                        // For example, "/storage/emulated/0/Android/data/com.x/files" has the sub
                        // path at index 20, and substring(0, 19) gives "/storage/emulated/0".
                        val absoluteFilePath = file.absolutePath // "sdcard path"+"/Android/data/packagename/files"
                        val androidSubPath: String = getAndroidFileRelativePath(mAppContext.packageName)
                        val index = absoluteFilePath.indexOf(androidSubPath)
                        // An index of 0 or -1 is skipped, because a volume root needs at least one
                        // character before the sub path. index - 1 drops the slash in front of
                        // "Android".
                        if (index > 0) {
                            paths.add(absoluteFilePath.substring(0, index - 1)) // "sdcard path"
                        }
                    }
                    // Any exception below makes the method return null, the same result as an
                    // empty array.
                    return paths
                }
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * Get sdcard info by reading file /system/etc/vold.fstab
     *
     * @return All sdcard path in current device.
     */
    private fun getSdCardPathByFile(): MutableList<String>? {
        if (File("/system/etc/vold.fstab").exists()) {
            var fileReader: FileReader? = null
            var bufferedReader: BufferedReader? = null
            try {
                fileReader = FileReader("/system/etc/vold.fstab")
                bufferedReader = BufferedReader(fileReader)
                val result: ArrayList<String> = ArrayList()
                var line: String?

                while (bufferedReader.ready()) {
                    // trim drops spaces and control characters at both ends before the prefix
                    // check.
                    line = bufferedReader.readLine().trim { it <= ' ' }
                    if (line.startsWith("dev_mount")) {
                        val lineElements = line.split(" ").toTypedArray()
                        // Fields are split on single spaces, so the indices assume one space
                        // between fields. Field 1 is the label and field 2 is the mount point that
                        // gets returned.
                        if (lineElements.size >= 5 && "dev_mount" == lineElements[0]) {
                            if (("sdcard" == lineElements[1]) ||
                                ("ext_card" == lineElements[1])
                            ) {
                                result.add(lineElements[2])
                            }
                        }
                    }
                }
                return result
            } catch (e: Exception) {
            } finally {
                closeQuietly(fileReader)
                closeQuietly(bufferedReader)
            }
        }
        return null
    }

    /**
     * Run "mount" in a new process and get the result.
     *
     * @return The sdcard path get by command "mount"
     */
    private fun getSdcardPathByCommand(): MutableList<String> {
        val list: MutableList<String> = ArrayList()
        val result = StringBuilder()
        var inputStream: InputStream? = null
        var process: Process? = null
        try {
            val builder = ProcessBuilder()
            builder.command("mount")
            // Error output is merged in, so it is parsed too. Lines that do not match the pattern
            // below are ignored.
            builder.redirectErrorStream(true)
            process = builder.start()
            // The output is read in full before the process is waited on.
            inputStream = process.inputStream
            val buffer = ByteArray(1024)
            var count: Int

            while ((inputStream.read(buffer).also { count = it }) != -1) {
                result.append(String(buffer, 0, count, Charsets.UTF_8))
            }
            inputStream.close()
            process.waitFor()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
            return list
        } finally {
            try {
                inputStream?.close()
            } catch (e: Exception) {
            }
            process?.destroy()
        }
        val res = result.toString()
        val lines = res.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line: String in lines) {
            // Only the lowercase copy is used for matching. Paths are taken from the original
            // line, so their case is kept.
            val lowerCaseLine = line.lowercase(Locale.US)
            if (!lowerCaseLine.contains("asec")) {
                // For example, "/dev/block/vold/179:65 /mnt/sdcard2 vfat rw,..." matches. Of its
                // tokens, only "/mnt/sdcard2" starts with "/" and has no "vold", so it is the one
                // added.
                if (lowerCaseLine.matches(".*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*".toRegex())) {
                    val array = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (element: String in array) {
                        if (element.startsWith("/")) {
                            if (!element.lowercase(Locale.US).contains("vold")) {
                                if (!list.contains(element)) {
                                    list.add(element)
                                }
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Android don't provide official API to use in android sdk to get all external storage in device.
     * This uses the hidden methods of StorageManager and StorageVolume by reflection.
     *
     * @param context The Context used to obtain the StorageManager.
     * @param removable Boolean value for check if return internal storage or SDCard external storage path.
     * @return The path of the first volume whose removable flag equals [removable].
     */
    @SuppressLint("DiscouragedPrivateApi")
    private fun getStoragePathByStorageManager(context: Context, removable: Boolean): String? {
        // Returns the path of the first volume whose isRemovable equals removable. Returns null
        // when none matches or a listed reflection exception occurs.
        val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        try {
            val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            val getVolumeList = storageManager.javaClass.getMethod("getVolumeList")
            val getPath = storageVolumeClazz.getMethod("getPath")
            val isRemovable = storageVolumeClazz.getMethod("isRemovable")
            val result = getVolumeList.invoke(storageManager)
            val length = java.lang.reflect.Array.getLength(result)
            for (i in 0 until length) {
                val storageVolumeElement = java.lang.reflect.Array.get(result, i)
                val path = getPath.invoke(storageVolumeElement) as String
                if (removable == isRemovable.invoke(storageVolumeElement) as Boolean) {
                    return path
                }
                if (i + 1 >= length) {
                    break
                }
            }
        } catch (ex: ClassNotFoundException) {
            Log.w(TAG, ex)
        } catch (ex: InvocationTargetException) {
            Log.w(TAG, ex)
        } catch (ex: NoSuchMethodException) {
            Log.w(TAG, ex)
        } catch (ex: IllegalAccessException) {
            Log.w(TAG, ex)
        }
        return null
    }

    /**
     * Get the storage type of input file path.
     *
     * !!! NOT match the path with the exactly partition.!!!
     *
     * @param filePath The path need to check.
     * @return The storage type of the first storage whose path is a prefix of the input path, or null.
     */
    fun getStorageTypeOfPath(filePath: String): StorageType? {
        val storageList = getAllStorage(true)

        for (storage in storageList) {
            // This is a plain prefix test, so "/storage/emulated/0" also matches
            // "/storage/emulated/01/a". List order decides between overlapping paths.
            if (filePath.startsWith(storage.storagePath)) {
                return storage.storageType
            }
        }

        return null
    }


    /**
     * Relative path for App's package on secondary storage volume.
     *
     * @param packageName The package name of the App.
     * @return App's relative path.
     */
    fun getAndroidFileRelativePath(packageName: String): String {
        // The result has no leading or trailing slash. getAllExternalStoragesByExternalFileDirs
        // relies on this to cut off the slash before it.
        return "Android/data/$packageName/files"
    }

    fun clearCache() {
        // The next cached lookup rescans all storage.
        this.externalStorageCache = null
    }
}
