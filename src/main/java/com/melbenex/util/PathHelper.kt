/*
 * Builds File paths for the app's temp, trash, log and recovery output locations without creating
 * any directories or files. Trash and temp paths sit under the app's data folder on a storage
 * volume that StorageUtils looks up by StorageType, and they return null when no data exists for
 * that type. Log paths sit under the app's external files directory. Recovery outputs and the
 * sample picture sit under the external storage root.
 */
package com.melbenex.util

import android.content.Context
import android.os.Environment
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.StorageType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PathHelper {
    private const val DIR_TEMP = ".temp"
    private const val DIR_TRASH = ".trash"
    private const val DIR_RECOVERED_FOR_DEEP_RECOVERY_FILES = "DCIM/MelbeNex"
    /**
     * Public, and nested inside the deep-recovery output directory.
     */
    const val DIR_RECOVERED_FOR_FILES_IN_SDCARD = "$DIR_RECOVERED_FOR_DEEP_RECOVERY_FILES/Recovered"
    private const val DIR_SAMPLE_PIC = "DCIM/Camera"
    private const val SAMPLE_PIC_NAME = "file_recovery_sample.jpg"
    private const val DIR_NDK_LOG = "native"
    private const val DIR_LOG = ".log"
    private const val FILE_LOG_ZIPPED = "logs_%s.zip"
    private const val DIR_LOG_EXTRA_INFO = ".extra_info"


    /**
     * Resolves to storagePath/app-relative-path/.trash on the given volume.
     */
    private fun trashDirInRecycleBin(context: Context, storagePath: String): File {
        //应用生成数据的目录
        val appRelativePath: String = StorageUtils.getAndroidFileRelativePath(context.packageName)
        val internalRoot = File(storagePath, appRelativePath)
        //数据保存在文件夹下
        return File(internalRoot, DIR_TRASH)
    }

    /**
     * The trash name is the uuid, plus the original extension when getExtension finds one: if it
     * returns "jpg" for "photo.jpg", uuid "abc" becomes "abc.jpg". A null file name or one without
     * an extension gives just the uuid.
     */
    fun fileInTrash(
        context: Context,
        uuid: String,
        fileName: String?,
        storageType: StorageType
    ): File? {
        val storageData = StorageUtils.getStorageDataOfType(storageType)
            ?: return null

        // find extension in original file name
        val fileExtension = getExtension(fileName)
        // if the original file name has extension, append it to the uuid to create a new file name
        val trashFileName =
            if (fileExtension.isNullOrEmpty()) uuid else "$uuid.$fileExtension"

        return File(trashDirInRecycleBin(context, storageData.storagePath), trashFileName)
    }

    /**
     * InternalStorage is mapped to ExternalStorage before the lookup, so both types share the same
     * temp directory.
     */
    fun tempDir(context: Context, storageType: StorageType): File? {
        val type =
            if (storageType == StorageType.InternalStorage) StorageType.ExternalStorage
            else storageType
        val storageData = StorageUtils.getStorageDataOfType(type)
            ?: return null
        //应用生成数据的目录
        val appRelativePath: String = StorageUtils.getAndroidFileRelativePath(context.packageName)
        val internalRoot = File(storageData.storagePath, appRelativePath)
        //数据保存在文件夹下
        return File(internalRoot, DIR_TEMP)
    }

    fun logDir(context: Context): File {
        return File(context.getExternalFilesDir(null), DIR_LOG)
    }

    /**
     * The checks run in order, so a name containing both markers maps to fm_manager.log. Any other
     * process name writes main.log.
     */
    fun ndkLogFile(context: Context, processName: String): File {
        val dir = File(logDir(context), DIR_NDK_LOG)
        val fileName =
            when {
                processName.contains("fm_manager") -> "fm_manager.log"
                processName.contains("fm_worker") -> "fm_workers.log"
                else -> "main.log"
            }
        return File(dir, fileName)
    }

    fun logExtraInfoDir(context: Context): File {
        return File(context.getExternalFilesDir(null), DIR_LOG_EXTRA_INFO)
    }

    /**
     * The name is "logs_" plus a 14-digit timestamp down to the second, so two calls in the same
     * second give the same path.
     */
    fun logZippedFile(context: Context): File {
        val timestampText = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
        val fileName = String.format(Locale.US, FILE_LOG_ZIPPED, timestampText)
        return File(context.getExternalFilesDir(null), fileName)
    }

    /**
     * Keeps the original file name, so two files with the same name map to the same output path.
     */
    fun fileForRecoveredFileInSdCard(originalFile: File): File {
        val recoveredDirInSdCard = File(Environment.getExternalStorageDirectory(), DIR_RECOVERED_FOR_FILES_IN_SDCARD)
        return File(recoveredDirInSdCard, originalFile.name)
    }

    fun samplePicFile(): File {
        val sampleDir = File(Environment.getExternalStorageDirectory(), DIR_SAMPLE_PIC)
        return File(sampleDir, SAMPLE_PIC_NAME)
    }

    /**
     * The check ignores case and only matches paths under /data/app/ that end in .apk. Null
     * returns false.
     */
    fun isAppInstallPath(path: String?): Boolean {
        if (path == null) {
            return false
        }
        val normalized = path.toLowerCase(Locale.getDefault())
        return normalized.startsWith("/data/app/") && normalized.endsWith(".apk")
    }

    /**
     * Named after the current time to the millisecond plus the file's extension, so two calls in
     * the same millisecond with the same extension give the same path.
     */
    fun fileForRecoveredDeepRecoveryFile(file: DeepRecoveryFileInfo): File {
        return File(
            getRecoveredDeepRecoveryDir(), "${
                SimpleDateFormat(
                    "yyyyMMddHHmmssSSS",
                    Locale.US
                ).format(Date())
            }.${file.fileTypeExtension}"
        )
    }

    fun getRecoveredDeepRecoveryDir(): File {
        return File(
            Environment.getExternalStorageDirectory(),
            DIR_RECOVERED_FOR_DEEP_RECOVERY_FILES
        )
    }
}
