/*
 * Copies files with validation, progress reporting and cancellation, and compares file contents.
 * The copyFile overloads all lead to the five-argument version. It checks the source, destination
 * and free space, then hands off to doCopy. doCopy writes either straight to the destination or to
 * a temporary sibling, using doCopyWithChannel to move the bytes in chunks and
 * contentEqualsRoughly to check the result before any rename. Every content comparison starts with
 * precheck4ContentEquals, which settles missing files, directories, differing lengths and
 * identical paths before any bytes are read. Throughout the copy chain, a true result means the
 * copy was cancelled, not that it succeeded.
 */
package com.melbenex.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.melbenex.feature.scan.bean.ProgressListener

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.FileChannel
import java.util.Locale
import java.util.Objects
import java.util.UUID

private val TAG = "FileUtil"

/**
 * Represents the size in bytes of each input/output buffer while moving data.
 */
private val FILE_COPY_BUFFER_SIZE: Long = 1L.shl(12)

/**
 * The file copy buffer size (256 KB)
 */
private val BIG_FILE_COPY_BUFFER_SIZE = 1024 * 256

/**
 * Matches the value InputStream.read returns at the end of the stream.
 */
private const val EOF = -1

/**
 * Get the available size for the volume which this path in.
 *
 * @param path The path
 */
fun getStorageInfo(path: String): StorageInfo {
    // When the path does not exist, only path is set and the size fields keep whatever StorageInfo
    // starts with.
    val storageInfo = StorageInfo()
    storageInfo.path = path
    if (!File(path).exists()) {
        return storageInfo
    }
    val file = File(path)
    storageInfo.availableSize = file.usableSpace
    storageInfo.totalSize = file.totalSpace
    return storageInfo
}

@Throws(IOException::class)
fun copyFile(srcFile: File, destFile: File) {
    // Copies without keeping the date, without a listener and without replacing an existing
    // destination; the cancellation result is dropped.
    copyFile(srcFile, destFile, false)
}

@Throws(IOException::class)
fun copyFile(srcFile: File, destFile: File, preserveFileDate: Boolean) {
    copyFile(srcFile, destFile, preserveFileDate, null)
}

@Throws(IOException::class)
fun copyFile(srcFile: File, destFile: File, preserveFileDate: Boolean, progressListener: ProgressListener?): Boolean {
    return copyFile(srcFile, destFile, preserveFileDate, progressListener, false)
}

/**
 * Copy a file to a specified path.
 *
 * @param srcFile          The source file.
 * @param destFile         The target location.
 * @param progressListener The progress listener.
 */
@Throws(IOException::class)
fun copyFile(srcFile: File, destFile: File, preserveFileDate: Boolean, progressListener: ProgressListener?, replaceIfExist: Boolean): Boolean {
    // Checks run in a fixed order, so a missing source is reported before any destination
    // directory is created.
    Objects.requireNonNull(srcFile, "Source file must not be null")
    Objects.requireNonNull(destFile, "Destination file must not be null")
    Log.d(TAG, "==> Copy : $srcFile -> $destFile")
    if (!srcFile.exists()) {
        throw FileNotFoundException(srcFile.absolutePath + " doesn't exist")
    }
    if (srcFile.isDirectory) {
        throw IOException("Source '$srcFile' exists but is a directory")
    }
    // Compares canonical paths so that two different spellings of one file, such as a relative
    // path and an absolute path, are still caught.
    if (srcFile.canonicalPath == destFile.canonicalPath) {
        throw IOException("Source '$srcFile' and destination '$destFile' are the same")
    }
    val destParent = destFile.parentFile
    if (destParent != null && !destParent.exists()) {
        if (!destParent.mkdirs()) {
            throw IOException("Destination '$destFile' directory cannot be created")
        }
    }
    val storageInfo = getStorageInfo(destFile.parent)
    // Only the source length is compared against free space; when replacing, the old destination
    // still occupies its space while the temporary copy is written.
    if (storageInfo.availableSize < srcFile.length()) {
        throw IOException("No enough space for " + destFile.parent + ", its available size is: " + getHumanFriendlyByteCount(storageInfo.availableSize))
    }
    if (destFile.exists()) {
        if (destFile.isDirectory) {
            throw IOException("Destination '$destFile' exists and is a directory.")
        } else if (!replaceIfExist) {
            throw IOException("Destination '$destFile' exists.")
        } else if (!destFile.canWrite()) {
            throw IOException("Destination '$destFile' exists but is read-only")
        }
    }
    if (!ensureParentDirectoryOfFile(destFile)) {
        throw IOException("Failed to ensure the parent directory of the file:$destFile")
    }
    // doCopy returns true only when the copy was cancelled, so that result is passed straight up
    // and the date step is skipped.
    if (doCopy(srcFile, destFile, progressListener, replaceIfExist)) {
        return true
    }
    if (preserveFileDate) {
        val lastModifiedTime = srcFile.lastModified()
        // A lastModified value of 0 means the time is unknown, so nothing is copied in that case.
        if (lastModifiedTime > 0 && !destFile.setLastModified(lastModifiedTime)) {
            Log.e(TAG, "Fail to set last modified time")
        }
    }
    return false
}

fun ensureParentDirectoryOfFile(file: File?): Boolean {
    if (file == null) {
        return false
    }
    val parentFile = file.parentFile
    // Returns false for a null file or a file with no parent, such as File("name"); otherwise the
    // parent must already be a directory or be created.
    return parentFile != null && (parentFile.exists() && parentFile.isDirectory || ensureDirectory(parentFile))
}

fun ensureDirectory(folder: File?): Boolean {
    // isDirectory is tested first because mkdirs returns false when the folder already exists.
    return folder != null && (folder.isDirectory || folder.mkdirs())
}

@Throws(IOException::class)
private fun doCopyWithChannel(srcFile: File, targetFile: File, progressListener: ProgressListener?): Boolean {
    var currentPosition: Long = 0
    val size: Long
    var isExceptionOccurred = false
    var hasByteCountZeroIssue = false
    var inputChannel: FileChannel? = null
    var outputChannel: FileChannel? = null
    // Used only for positions beyond Int.MAX_VALUE; each buffered read may fill the whole 256 KB,
    // not just byteNeedTrans.
    val fileChannelBuffer = ByteBuffer.allocate(BIG_FILE_COPY_BUFFER_SIZE)
    var fis: FileInputStream? = null
    var fos: FileOutputStream? = null
    var byteCount: Long
    var bufferedByteCount: Long
    try {
        fis = FileInputStream(srcFile)
        fos = FileOutputStream(targetFile)
        inputChannel = fis.channel
        outputChannel = fos.channel
        size = inputChannel!!.size()
        var isTransferToSuccess = false
        while (currentPosition < size) {
            // Checks for cancellation before each chunk. A cancelled copy deletes the partial
            // target and makes the function return true.
            if (progressListener != null && progressListener.isCancelled) {
                if (targetFile.exists()) {
                    delete(targetFile)
                }
                isExceptionOccurred = true
                Log.i(TAG, "Copy is cancelled.")
                break
            }
            val remaining = size - currentPosition
            val byteNeedTrans = if (remaining > FILE_COPY_BUFFER_SIZE) {
                FILE_COPY_BUFFER_SIZE
            } else {
                remaining
            }
            // For positions that fit in an Int, transferFrom copies straight between channels. In
            // the buffered branch, output is forced to storage once before the first buffered step
            // and again after each write.
            try {
                // Positions beyond Int.MAX_VALUE are copied through the buffer instead of transferFrom
                byteCount = if (currentPosition <= Int.MAX_VALUE) {
                    outputChannel!!.transferFrom(inputChannel, currentPosition, byteNeedTrans)
                } else {
                    if (!isTransferToSuccess) {
                        outputChannel!!.force(true)
                        isTransferToSuccess = true
                    }
                    inputChannel.read(fileChannelBuffer, currentPosition)
                    fileChannelBuffer.flip()
                    bufferedByteCount = outputChannel!!.write(fileChannelBuffer, currentPosition).toLong()
                    outputChannel.force(true)
                    fileChannelBuffer.compact()
                    bufferedByteCount
                }
                // 如果byteCount="0"，则说明已经发生了错误
                if (byteCount <= 0) {
                    // Logs only the first zero-byte step; the flag is checked again after the
                    // loop.
                    if (!hasByteCountZeroIssue) {
                        Log.e(TAG, "hasByteCountZeroIssue")
                    }
                    hasByteCountZeroIssue = true
                }
                currentPosition += byteCount
                if (progressListener != null && !progressListener.isCancelled) {
                    progressListener.updateProgress(currentPosition, size)
                }
            } catch (e: ClosedByInterruptException) {
                Log.d(TAG, "Cancel copy by interrupt")
                if (targetFile.exists()) {
                    delete(targetFile)
                }
                if (progressListener != null && progressListener.isCancelled) {
                    isExceptionOccurred = true
                    Log.i(TAG, "Copy is cancelled.")
                }
                break
            } catch (e: IllegalArgumentException) {
                if (targetFile.exists()) {
                    delete(targetFile)
                }
                throw IOException(e)
            }
        }
        // A completed copy is flushed and synced so that the bytes are on storage before the
        // content check reads them back.
        if (!isExceptionOccurred) {
            fos.flush()
            fos.fd.sync()
        }
        if (hasByteCountZeroIssue) {
            Log.e(TAG, "hasByteCountZeroIssue")
        }
    } catch (e: Exception) {
        if (targetFile.exists()) {
            delete(targetFile)
        }
        throw e
    } finally {
        // Closes the channels before their streams, in both directions, whether or not the copy
        // succeeded.
        closeQuietly(outputChannel)
        closeQuietly(fos)
        closeQuietly(inputChannel)
        closeQuietly(fis)
    }
    // Returns true only for a cancelled copy.
    return isExceptionOccurred
}

fun delete(file: File) = file.delete()

/**
 * Copy a file to a specified path.
 *
 * @param srcFile          The source file.
 * @param destFile         The target location.
 * @param progressListener The progress listener.
 */
@Throws(IOException::class)
private fun doCopy(srcFile: File, destFile: File, progressListener: ProgressListener?, replaceIfExist: Boolean): Boolean {
    Log.d(TAG, "Copy, ${srcFile.absolutePath} -> ${destFile.absolutePath}")
    val isExceptionOccurred: Boolean
    // When replacing, the copy goes to a sibling named destName_UUID. The existing destination
    // therefore stays intact until the new content has been verified.
    val tempDestFile: File? = if (destFile.exists()) {
        if (!replaceIfExist) {
            throw IOException("Destination '" + destFile + "' exists.")
        } else {
            val tempTargetFile = File(destFile.parentFile, destFile.name + "_" + UUID.randomUUID())
            Log.d(TAG, "destFile exist, create temp file::" + tempTargetFile.name)
            tempTargetFile
        }
    } else {
        null
    }
    val realTargetFile = tempDestFile ?: destFile
    isExceptionOccurred = doCopyWithChannel(srcFile, realTargetFile, progressListener)
    if (isExceptionOccurred) {
        return true
    }
    // The copy is sampled against the source before any rename, so a mismatched copy never
    // replaces the destination.
    if (!contentEqualsRoughly(srcFile, realTargetFile)) {
        delete(realTargetFile)
        throw IOException("targetFile is not content equal with srcFile")
    }
    // move the existing dest file aside
    var oldDestFilePath: File? = null
    if (tempDestFile != null && destFile.exists()) {
        // The old destination is moved to dest-UUID rather than deleted, so it can be restored if
        // the final rename fails.
        oldDestFilePath = File(destFile.path + "-" + UUID.randomUUID())
        renameTo(destFile, oldDestFilePath)
    }
    // rename
    if (tempDestFile != null) {
        if (!renameTo(tempDestFile, destFile)) {
            if (tempDestFile.exists()) {
                delete(tempDestFile)
            }
            // Puts the original destination back so that a failed rename leaves the earlier file
            // in place.
            if (oldDestFilePath != null && oldDestFilePath.exists()) {
                renameTo(oldDestFilePath, destFile)
            }
            throw IOException("Rename tempDestFile to destFile failed")
        } else {
            if (oldDestFilePath != null && oldDestFilePath.exists()) {
                delete(oldDestFilePath)
            }
        }
    }
    return false
}

fun renameTo(srcFile: File, targetFile: File) = srcFile.renameTo(targetFile)

@Throws(IOException::class)
fun contentEqualsRoughly(file1: File, file2: File): Boolean {
    Log.d(TAG, "contentEqualsRoughly, file 1: $file1, file2:$file2")
    val precheck4ContentEquals = precheck4ContentEquals(file1, file2)
    when {
        // A precheck of 0 (lengths differ) gives false and 1 (same file) gives true; only -1 goes
        // on to the byte checks.
        precheck4ContentEquals >= 0 -> return precheck4ContentEquals != 0
        file1.length() != file2.length() -> {
            Log.d(TAG, "length not equal, file1:" + file1.length() + ", file2:" + file2.length())
            return false
        }
        // Files under 50 bytes are compared in full, byte by byte.
        file1.length() < 50 -> return contentEquals(file1, file2)
    }

    // Samples three 10-byte windows: the start, the end and the middle. For a 1000-byte file these
    // start at offsets 0, 990 and 1000/2 - 5 = 495. Bytes outside these windows are not checked.
    return if (!contentEquals(file1, file2, 0, 10)) {
        false
    } else if (!contentEquals(file1, file2, file1.length() - 10, 10)) {
        false
    } else if (!contentEquals(file1, file2, file1.length() / 2 - 5, 10)) {
        false
    } else {
        true
    }
}

@Throws(IOException::class)
private fun contentEquals(file1: File, file2: File): Boolean {
    // Runs the same prechecks again, so this also works when it is called on its own.
    val precheck4ContentEquals = precheck4ContentEquals(file1, file2)
    when {
        precheck4ContentEquals >= 0 -> return precheck4ContentEquals != 0
        else -> {
            var input1: InputStream? = null
            var input2: InputStream? = null
            try {
                input1 = FileInputStream(file1)
                input2 = FileInputStream(file2)
                return contentEquals(input1, input2)
            } finally {
                closeQuietly(input1)
                closeQuietly(input2)
            }
        }
    }
}

/**
 * Compares the contents of two Streams to determine if they are equal or not.
 *
 * <p>
 * This method buffers the input internally using
 * {@link BufferedInputStream} if they are not already buffered.
 * </p>
 *
 * @param input1 the first stream
 * @param input2 the second stream
 * @return true if the content of the streams are equal, false otherwise
 * @throws NullPointerException if either input is null
 * @throws IOException          if an I/O error occurs
 */
@Throws(IOException::class)
fun contentEquals(input1: InputStream, input2: InputStream): Boolean {
    // Buffering lets the byte-by-byte loop below avoid a separate underlying read call for each
    // byte.
    val bufferedInput1 = if (input1 is BufferedInputStream) input1 else BufferedInputStream(input1)
    val bufferedInput2 = if (input2 is BufferedInputStream) input2 else BufferedInputStream(input2)

    var ch = bufferedInput1.read()
    while (EOF != ch) {
        val ch2 = bufferedInput2.read()
        if (ch != ch2) {
            return false
        }
        ch = bufferedInput1.read()
    }

    // After input1 ends, input2 must end too; otherwise input2 is longer and the streams differ.
    val ch2 = bufferedInput2.read()
    return ch2 == EOF
}


@Throws(IOException::class)
private fun contentEquals(file1: File, file2: File, offset: Long, length: Int): Boolean {
    // Rejects windows that run past either file. For example, a 15-byte file with offset 10 and
    // length 10 needs 20 bytes, so the result is false.
    if ((length + offset) > file1.length()) {
        Log.e(TAG, "offset + length is large than the length of file1:" + file1.absolutePath + ", offset: " + offset + ", length: " + length + ", file1 length: " + file1.length())
        return false
    }
    if ((length + offset) > file2.length()) {
        Log.e(TAG, "offset + length is large than the length of file2:" + file2.absolutePath + ", offset: " + offset + ", length: " + length + ", file2 length: " + file2.length())
        return false
    }

    var input1: RandomAccessFile? = null
    var input2: RandomAccessFile? = null
    try {
        input1 = RandomAccessFile(file1, "r")
        input2 = RandomAccessFile(file2, "r")
        val byte1 = ByteArray(length)
        val byte2 = ByteArray(length)

        // An offset of 0 skips the seek, because a new RandomAccessFile already starts at position
        // 0.
        if (offset > 0) {
            input1.seek(offset)
            input2.seek(offset)
        }
        input1.read(byte1)
        input2.read(byte2)
        return bytesEqual(byte1, byte2)
    } finally {
        input1?.close()
        input2?.close()
    }
}

fun bytesEqual(bytes1: ByteArray?, bytes2: ByteArray?): Boolean {
    // The same array, or two nulls, counts as equal; exactly one null counts as unequal.
    if (bytes1 === bytes2) {
        return true
    }
    if (bytes1 == null || bytes2 == null) {
        return false
    }
    if (bytes1.size != bytes2.size) {
        return false
    }
    var i = 0
    // For empty arrays, length is -1, so the loop is skipped and the result is true.
    val length = bytes1.size - 1
    if (i <= length) {
        // Walks indices 0 to size - 1 and stops at the first byte that differs.
        do {
            val j = i++
            if (bytes1[j].compareTo(bytes2[j]) != 0) {
                return false
            }
        } while (j != length)
    }
    return true
}

/**
 * Precheck the two files before comparing their content.
 *
 * @param file1 The first file object.
 * @param file2 The second file object.
 * @return 0 if the lengths differ, 1 if both are the same file, -1 if the content still has to be compared.
 * @throws IOException if either file is a directory
 * @throws FileNotFoundException if either file does not exist
 */
@Throws(IOException::class)
private fun precheck4ContentEquals(file1: File, file2: File): Int {
    Objects.requireNonNull(file1, "File1 must not be null")
    Objects.requireNonNull(file2, "File2 must not be null")
    if (!file1.exists()) {
        throw FileNotFoundException("$file1 is not found")
    }
    if (!file2.exists()) {
        throw FileNotFoundException("$file2 is not found")
    }
    if (file1.isDirectory || file2.isDirectory) {
        throw IOException("Can't compare directories, only files")
    }
    // Lengths are compared before identity. A file compared with itself has equal lengths and so
    // reaches the canonical check.
    if (file1.length() != file2.length()) {
        Log.d(TAG, "length not equal, file1:" + file1.length() + ", file2:" + file2.length())
        return 0
    }
    if (file1.canonicalFile == file2.canonicalFile) {
        return 1
    }
    return -1
}

/**
 * Get the file extension.
 */
fun getExtension(filePath: String?): String? {
    if (filePath == null) {
        return null
    }
    // Only the last dot counts, so "a.tar.gz" gives "gz".
    val lastDot = filePath.lastIndexOf(".")
    // Rejects a dot at index 0, a trailing dot, a dot right after a slash and a dot followed later
    // by a slash. For example, "/sdcard/Photo.JPG" gives "jpg", while "dir.v2/file" and
    // "dir/.hidden" give null.
    return if (lastDot > 0 && lastDot < filePath.length - 1 && filePath[lastDot - 1] != '/' && filePath.indexOf('/', lastDot) < 0) {// 有扩展名(有"."符号)
        try {
            // Lowercases with the default locale, so the result can vary with the device language.
            filePath.substring(lastDot + 1).toLowerCase(Locale.getDefault())
        } catch (e: Exception) {
            throw Error("${e.message}, File Path:$filePath", e)
        }
    } else {
        null
    }
}

fun getFileUri(context: Context, file: File): Uri {
    // On Android N (API 24) and later, asks for the provider-based Uri; earlier versions get a
    // file Uri.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        getFileUri(context, file, true)
    } else {
        getFileUri(context, file, false)
    }
}

fun getFileUri(context: Context, file: File, enableFileUriExposureRestrict: Boolean): Uri {
    return if (enableFileUriExposureRestrict && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // The authority is the package name followed by ".core.fileProvider" and has to match a
        // FileProvider declared for the app. FileProvider also rejects files outside its
        // configured paths.
        FileProvider.getUriForFile(context, "${context.packageName}.core.fileProvider", file)
    } else {
        Uri.fromFile(file)
    }
}
