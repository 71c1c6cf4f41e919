/*
 * Static helpers for copying, moving, deleting, comparing and naming files, plus raw byte-level
 * writes into existing files. Observers added with registerFileActionObserver go into one static
 * list. delete, renameTo, deleteRecursively, deleteEmptyFolderRecursively and copyFile call back
 * every observer in that list before and after they work. A copy goes through four steps: copyFile
 * checks its arguments, doCopy picks the real destination or a temporary sibling,
 * doCopyWithChannel moves the bytes, and contentEqualsRoughly checks samples of the result before
 * any swap with the old file. moveFile first tries a rename and, if allowed, falls back to copying
 * and then deleting the source. The name and MIME helpers work only on strings and never touch the
 * disk.
 */
package com.welvelix.common.util;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.melbenex.feature.scan.bean.ProgressListener;
import com.welvelix.common.ThLog;
import com.welvelix.common.ThinkCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    private static final ThLog gDebug = ThLog.fromClass(FileUtils.class);

    private static final String FILE_COPY_ERROR = "file_copy_error";

    /**
     * Chunk size of 4096 bytes for the stream copies, and the largest step doCopyWithChannel
     * passes to transferFrom.
     */
    private static final int FILE_COPY_BUFFER_SIZE = 1024 * 4;
    /**
     * The nine characters isValidFileName rejects: backslash, slash, colon, asterisk, question
     * mark, double quote, less-than, greater-than and pipe.
     */
    public static final String INVALID_CHAR_IN_FILE_PATH = "\\/:*?\"<>|";
    /**
     * A 256 KiB ByteBuffer, used by doCopyWithChannel only once the copy position passes
     * Integer.MAX_VALUE.
     */
    private static final int BIG_FILE_COPY_BUFFER_SIZE = 1024 * 256;

    /**
     * Code points that cleanFileName strips out; the array must be sorted before
     * Arrays.binarySearch can be used on it.
     */
    private static final int[] ILLEGAL_CHARS = {
            34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};

    static {
        // Arrays.binarySearch gives defined results only on a sorted array, so without this sort
        // cleanFileName could keep characters that are in the list.
        Arrays.sort(ILLEGAL_CHARS);
    }

    /**
     * Shared by all callers of every public method here; callbacks run in the order the observers
     * were registered.
     */
    private static List<FileAction> gFileActionObservers = new ArrayList<>();

    /**
     * For delete and rename, the before-callback fires even when the operation then fails, and the
     * after-callback fires only on success. For copyFile, onAfterCopy is skipped when the copy is
     * cancelled or throws.
     */
    public interface FileAction {
        void onBeforeCopy(File source, File target);
        void onAfterCopy(File source, File target);
        void onBeforeMove(File source, File target);
        void onAfterMove(File source, File target);
        void onBeforeDelete(File source);
        void onAfterDelete(File source);
    }

    /**
     * Null is ignored, and an observer that equals one already in the list is not added again, so
     * it is never called twice for one event.
     */
    public static void registerFileActionObserver(FileAction fileAction) {
        if (fileAction != null && !gFileActionObservers.contains(fileAction)) {
            gFileActionObservers.add(fileAction);
        }
    }

    /**
     * Removes the first entry equal to the given observer; null or an unknown observer is a no-op.
     */
    public static void unregisterFileActionObserver(FileAction fileAction) {
        if (fileAction != null && gFileActionObservers.contains(fileAction)) {
            gFileActionObservers.remove(fileAction);
        }
    }

    /**
     * Each report helper loops over the shared list on the calling thread, so a slow observer
     * slows the file operation that called it.
     */
    private static void reportBeforeFileDelete(File source) {
        for (FileAction action : gFileActionObservers) {
            action.onBeforeDelete(source);
        }
    }

    private static void reportBeforeFileMove(File source, File target) {
        for (FileAction action : gFileActionObservers) {
            action.onBeforeMove(source, target);
        }
    }

    private static void reportBeforeFileCopy(File source, File target) {
        for (FileAction action : gFileActionObservers) {
            action.onBeforeCopy(source, target);
        }
    }

    private static void reportAfterFileDelete(File source) {
        for (FileAction action : gFileActionObservers) {
            action.onAfterDelete(source);
        }
    }

    private static void reportAfterFileMove(File source, File target) {
        for (FileAction action : gFileActionObservers) {
            action.onAfterMove(source, target);
        }
    }

    private static void reportAfterFileCopy(File source, File target) {
        for (FileAction action : gFileActionObservers) {
            action.onAfterCopy(source, target);
        }
    }

    /**
     * Deletes depth-first: plain files are deleted directly, other entries are handled by
     * recursion, and then the path itself is deleted. A path that does not exist counts as
     * success. The first failure returns false at once and leaves the rest of the tree in place. A
     * plain-file argument skips the listing and is deleted by the final step.
     */
    public static boolean deleteRecursively(File path) {
        gDebug.d("==> deleteRecursively: " + path);

        if (!path.exists()) {
            return true;
        }
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Anything that is not a regular file, including a directory, goes to the
                    // recursive call; that call deletes a non-directory through its final step.
                    if (file.isFile()) {
                        // 删除文件
                        reportBeforeFileDelete(file);
                        if (!file.delete()) {
                            gDebug.e("Fail to delete file, path: " + file.getAbsolutePath());
                            return false;
                        }
                        reportAfterFileDelete(file);
                    } else {
                        // 删除文件夹
                        if (!deleteRecursively(file)) {
                            return false;
                        }
                    }
                }
            }
        }
        // 删除文件夹本身
        reportBeforeFileDelete(path);
        // A directory is removed only if it is empty by now, so this fails if any child could not
        // be removed.
        boolean result = path.delete();
        if (result) {
            reportAfterFileDelete(path);
        } else {
            gDebug.e("Fail to delete file, path: " + path.getAbsolutePath());
        }

        return result;
    }

    /**
     * Removes a folder only if no regular file exists anywhere below it; one file keeps its folder
     * and every folder above it. Empty subfolders are still removed while their siblings are
     * checked. A missing path returns true and a plain file throws IllegalArgumentException. The
     * before-delete callback fires for the path even when a child blocks its deletion.
     */
    public static boolean deleteEmptyFolderRecursively(File path) {
        gDebug.d("==> deleteEmptyFolderRecursively: " + path);

        if (!path.exists()) {
            return true;
        }
        if (path.isFile()) {
            throw new IllegalArgumentException("Argument " + path.getAbsolutePath() + " should be a folder");
        }

        boolean allFilesDeleted = true;
        File[] files = path.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    allFilesDeleted = false;
                } else {
                    if (file.isDirectory()) {
                        if (!deleteEmptyFolderRecursively(file)) {
                            allFilesDeleted = false;
                        }
                    }
                }

            }
        }

        reportBeforeFileDelete(path);
        // The && short-circuits, so delete is not even tried once a child is known to remain.
        boolean deleteSucc = allFilesDeleted && path.delete();
        if (deleteSucc) {
            reportAfterFileDelete(path);
        }
        return deleteSucc;
    }

    /**
     * True if the directory already exists or mkdirs creates it. Null, or an existing plain file
     * at that path, gives false.
     */
    public static boolean ensureDirectory(File directory) {
        return directory != null && (directory.isDirectory() || directory.mkdirs());
    }

    /**
     * A bare relative name has no parent File and gets false. Callers such as writeToFile and
     * moveFile then refuse to write.
     */
    public static boolean ensureParentDirectoryOfFile(File file) {
        if (file == null) {
            return false;
        }

        File parentDir = file.getParentFile();
        return parentDir != null && ((parentDir.exists() && parentDir.isDirectory()) || ensureDirectory(parentDir));
    }

    /**
     * Copies the stream in 4 KiB chunks until read returns -1, then flushes and syncs the
     * descriptor so the bytes reach storage before returning. The input stream is not closed here;
     * the caller still owns it. append=true adds to the end and false truncates first.
     */
    private static void writeToFile(InputStream input, File file, boolean append) throws IOException {
        if (ensureParentDirectoryOfFile(file)) {
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = new FileOutputStream(file, append);
                byte[] buf = new byte[FILE_COPY_BUFFER_SIZE];
                int realLen;
                while ((realLen = input.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, realLen);
                }

                fileOutputStream.flush();
                fileOutputStream.getFD().sync();
            } finally {
                IOUtils.closeQuietly(fileOutputStream);
            }
        } else {
            throw new IOException("EnsureParentDirectoryOfFile failed, path: " + file);
        }
    }

    /**
     * Decodes with the platform default charset; null means the read failed.
     */
    public static String readToStr(File file) {
        byte[] content = readToByteArray(file);
        if (content != null) {
            return new String(content);
        } else {
            return null;
        }
    }

    /**
     * The array is sized from file.length() cast to int and filled by one read call. A missing
     * file throws FileNotFoundException, which is an IOException, so it gives null just like any
     * other read error.
     */
    private static byte[] readToByteArray(File file) {
        byte[] content = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(content);
            return content;
        } catch (IOException e) {
            gDebug.e(e);
            return null;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    
    /**
     * Replaces the file's contents rather than appending.
     */
    public static boolean saveToFile(String content, File file) throws IOException {
        return saveToFile(content, file, false);
    }

    
    /**
     * Null content returns false without touching the file. Otherwise the text is encoded with the
     * platform default charset and written through writeToFile, so a parent folder that cannot be
     * created throws IOException.
     */
    public static boolean saveToFile(String content, File file, boolean append) throws IOException {
        if(content == null){
            return false;
        }
        writeToFile(new ByteArrayInputStream(content.getBytes()), file, append);
        return true;

    }

    public static void write(InputStream input, OutputStream output) throws IOException {
        write(input, output, null);
    }

    /**
     * Copies until end of stream without flushing or closing either stream. The total reported to
     * the listener is input.available(), which only counts bytes readable without blocking, so
     * completed bytes can exceed it. Cancellation is checked after each chunk is written and
     * reported, so a cancelled copy leaves the bytes written so far in output and does not report
     * that it stopped.
     */
    public static void write(InputStream input, OutputStream output, ProgressListener progressListener) throws IOException {
        byte[] buffer = new byte[FILE_COPY_BUFFER_SIZE];
        long completedBytes = 0;
        long totalToReadBytes;
        if (progressListener != null) {
            totalToReadBytes = input.available();
        } else {
            totalToReadBytes = 0;
        }

        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            completedBytes += n;

            // if progressListener is not null, need copy by progress, or you can ignore this progress.
            if (progressListener != null) {
                progressListener.updateProgress(completedBytes, totalToReadBytes);
                if (progressListener.isCancelled()) {
                    break;
                }
            }
        }
    }


    /**
     * Same as the four-argument form with no date kept and no listener; the cancel result is
     * dropped because nothing can cancel it.
     */
    public static void copyFile(File source, File dest) throws IOException {
        copyFile(source, dest, false, null);
    }

    
    public static void copyFile(File source, File dest, boolean preserveFileDate) throws IOException {
        copyFile(source, dest, preserveFileDate, null);
    }

    /**
     * Returns true only when the listener cancelled the copy; an existing destination is never
     * replaced.
     */
    public static boolean copyFile(File source, File dest, boolean preserveFileDate, ProgressListener progressListener) throws IOException {
        return copyFile(source, dest, preserveFileDate, progressListener, false);
    }

    /**
     * Runs checks in order: both files non-null, source exists and is not a folder, not the same
     * canonical path, parent folder created, free space, then rules for an existing destination.
     * After that it notifies observers and hands off to doCopy. A return of true means cancelled:
     * the file date is not kept and onAfterCopy does not fire. A normal finish returns false.
     */
    public static boolean copyFile(File source, File dest, boolean preserveFileDate
            , ProgressListener progressListener, boolean replace) throws IOException {

        Objects.requireNonNull(source, "Source file must not be null");
        Objects.requireNonNull(dest, "Destination file must not be null");
        gDebug.event("==> Copy : " + source.toString() + " -> " + dest.toString());

        if (!source.exists()) {
            throw new FileNotFoundException(source.getAbsolutePath() + " doesn't exist");
        }
        if (source.isDirectory()) {
            throw new IOException("Source '" + source + "' exists but is a directory");
        }
        if (source.getCanonicalPath().equals(dest.getCanonicalPath())) {
            throw new IOException("Source '" + source + "' and destination '"
                    + dest + "' are the same");
        }
        final File parentFile = dest.getParentFile();
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("Destination '" + dest + "' directory cannot be created");
        }

        // Only the source size is compared with usable space on the destination's folder; the
        // space an existing destination would free when replaced is not counted. For example, 100
        // MB usable and a 150 MB source throws before any byte is written.
        StorageInfo storageInfo = getStorageInfo(dest.getParent());
        if (storageInfo.availableSize < source.length()) {
            throw new IOException("No enough space for " + dest.getParent() + ", its available size is: "
                    + AndroidUtils.getHumanFriendlyByteCount(storageInfo.availableSize));
        }

        // Without replace, an existing destination is refused. With replace, it must be a writable
        // regular file.
        if (dest.exists()) {
            if (dest.isDirectory()) {
                throw new IOException("Destination '" + dest + "' exists and is a directory.");
            } else if (!replace) {
                throw new IOException("Destination '" + dest + "' exists.");
            }

            if (!dest.canWrite()) {
                throw new IOException("Destination '" + dest + "' exists but is read-only");
            }
        }

        // Checks again that the parent exists as a folder, and also catches a destination with no
        // parent at all, which the mkdirs step skips.
        if (!ensureParentDirectoryOfFile(dest)) {
            throw new IOException("Failed to ensure the parent directory of the file:" + dest);
        }

        reportBeforeFileCopy(source, dest);
        boolean cancelled = doCopy(source, dest, progressListener, replace);
        if (cancelled) {
            return true;
        }

        // A lastModified of 0 means the time is unknown or could not be read, so no time is
        // copied; failing to set the time is only logged.
        if (preserveFileDate) {
            long sourceModifyTime = source.lastModified();
            if (sourceModifyTime > 0 && !dest.setLastModified(sourceModifyTime)) {
                gDebug.e("Fail to set last modified time");
            }
        }

        reportAfterFileCopy(source, dest);
        return false;
    }

    /**
     * Reports the move to observers before trying the rename; failure is shown only by the false
     * return value, never by an exception.
     */
    public static boolean renameTo(File srcFile, File destFile) {
        reportBeforeFileMove(srcFile, destFile);
        boolean result = srcFile.renameTo(destFile);
        if (result) {
            reportAfterFileMove(srcFile, destFile);
        }
        return result;
    }

    /**
     * Same pattern as renameTo: the after-callback fires only when File.delete returns true.
     */
    public static boolean delete(File file) {
        reportBeforeFileDelete(file);
        boolean result = file.delete();
        if (result) {
            reportAfterFileDelete(file);
        }
        return result;
    }

    /**
     * Filled in by getStorageInfo; both sizes stay 0 when the path does not exist.
     */
    public static class StorageInfo {
        public String path;
        public long availableSize;
        public long totalSize;
    }


    /**
     * When replacing, bytes go to a sibling named from the destination name, an underscore and a
     * random UUID, so the existing file stays whole until the new content checks out. For example,
     * a.jpg is written as a.jpg_ followed by the UUID. The old file is then renamed to a backup
     * (destination path plus "-" plus a UUID), the temp file is renamed into place, and the backup
     * is deleted. Returns true only on cancel; doCopyWithChannel has then already deleted the
     * target.
     */
    private static boolean doCopy(File source, File dest, ProgressListener progressListener, boolean replace) throws IOException {
        gDebug.d("Copy, " + source.getAbsolutePath() + " -> " + dest.getAbsolutePath());

        File tempDestFile = null;

        // Without replace an existing destination is refused here as well, before any file is
        // opened.
        if (dest.exists()) {
            if (replace) {
                // 弱覆盖, 创建临时文件写，成功后用临时文件替换已存在的文件

                // 创建临时文件
                tempDestFile = new File(dest.getParentFile(), dest.getName() + "_" + UUID.randomUUID().toString());
                gDebug.d("destFile exist, create temp file::" + tempDestFile.getName());
            } else {
                // 不支持覆盖
                throw new IOException("Destination '" + dest + "' exists.");
            }
        }

        File targetFile = tempDestFile != null ? tempDestFile : dest;
        boolean cancelled = doCopyWithChannel(source, targetFile, progressListener);
        if (cancelled) {
            return true;
        }

        // Only sampled bytes are compared (see contentEqualsRoughly). On a mismatch the written
        // target is deleted; when that target was the temp file, the original destination stays
        // untouched.
        if (!contentEqualsRoughly(source, targetFile)) {
            delete(targetFile);
            throw new IOException("targetFile is not content equal with srcFile");
        }

        if (tempDestFile != null) {
            File backupFile = null;
            if (dest.exists()) {
                // 已存在的dest先重命名为备份文件
                backupFile = new File(dest.getPath() + "-" + UUID.randomUUID().toString());
                // The backup keeps the old content in place until the new file holds the
                // destination name, so it can be renamed back if that last rename fails.
                renameTo(dest, backupFile);
            }

            boolean success = renameTo(tempDestFile, dest);
            if (!success) {
                if (tempDestFile.exists()) {
                    delete(tempDestFile);
                }
                if (backupFile != null && backupFile.exists()) {
                    renameTo(backupFile, dest);
                }
                throw new IOException("Rename tempDestFile to destFile failed");
            }
            if (backupFile != null && backupFile.exists()) {
                delete(backupFile);
            }
        }
        return false;
    }


    /**
     * A stream variant of the copy: it reads in 4 KiB chunks and checks for cancel before each
     * write, deleting the destination when cancelled. The total for progress is the file size from
     * the input's channel. Any exception deletes the destination and is rethrown, and
     * IllegalArgumentException is wrapped in IOException.
     */
    private static boolean doCopyWithoutChannel(File source, File dest, ProgressListener progressListener) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;
        FileChannel fileChannel = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);

            fileChannel = ((FileInputStream) input).getChannel();
            long totalToReadBytes = fileChannel.size();

            long completedBytes = 0;

            boolean cancelled = false;
            byte[] buf = new byte[FILE_COPY_BUFFER_SIZE];
            int realLen;
            while (-1 != (realLen = input.read(buf))) {
                // copy是否已经取消
                if (progressListener != null && progressListener.isCancelled()) {
                    if (dest.exists()) {
                        delete(dest);
                    }
                    gDebug.i("Copy is cancelled.");
                    cancelled = true;
                    break;
                }

                // The byte count grows before the write, so the progress reported includes the
                // chunk just written.
                completedBytes += realLen;
                try {
                    output.write(buf, 0, realLen);
                } catch (ClosedByInterruptException e) {
                    // 当复制过程中被取消后，dest可能会被中断，需要删除此文件
                    gDebug.i("Cancel copy by interrupt");
                    if (dest.exists()) {
                        delete(dest);
                    }
                } catch (IllegalArgumentException e) {
                    if (dest.exists()) {
                        delete(dest);
                    }

                    throw new IOException(e);
                }

                // 已取消时不再更新进度
                if (progressListener != null && !progressListener.isCancelled()) {
                    progressListener.updateProgress(completedBytes, totalToReadBytes);
                }
            }

            output.flush();
            output.getFD().sync();

            return cancelled;
        } catch (Exception e) {
            // 复制失败后删除dest
            if (dest.exists()) {
                delete(dest);
            }

            throw e;
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(fileChannel);
        }
    }

    /**
     * Copies in a loop until completedBytes reaches the source size measured once at the start.
     * Below the Integer.MAX_VALUE position, each step hands at most 4 KiB to transferFrom.
     * transferFrom writes at completedBytes in the destination and reads from the source's current
     * position, which moves forward with each call, so the two stay in step. A 10000-byte file
     * goes in steps of 4096, 4096 and 1808. Returns true only when cancelled.
     */
    private static boolean doCopyWithChannel(File source, File dest, ProgressListener progressListener) throws IOException {
        FileInputStream input = null;
        FileOutputStream output = null;
        FileChannel inputChannel = null, outputChannel = null;

        ByteBuffer byteBuffer = ByteBuffer.allocate(BIG_FILE_COPY_BUFFER_SIZE);
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            inputChannel = input.getChannel();
            outputChannel = output.getChannel();

            long totalToReadBytes = inputChannel.size();

            long completedBytes = 0;

            // 是否出现过写入字节数为0的情况
            boolean hasByteCountZeroIssue = false;

            // copy是否已经取消
            boolean cancelled = false;
            // Makes sure the forced flush before the first buffer-based step happens only once.
            boolean hasForceSuccess = false;
            while (completedBytes < totalToReadBytes) {
                if (progressListener != null && progressListener.isCancelled()) {
                    // copy被取消后删除dest
                    if (dest.exists()) {
                        delete(dest);
                    }
                    gDebug.i("Copy is cancelled.");
                    cancelled = true;
                    break;
                }

                // Caps the step at whichever is smaller, the remaining bytes or 4096; it only
                // limits the transferFrom branch.
                long currentByteToRead = totalToReadBytes - completedBytes > FILE_COPY_BUFFER_SIZE ?
                        FILE_COPY_BUFFER_SIZE : totalToReadBytes - completedBytes;

                try {
                    long writeByteLen;

                    // 位置超过 Integer.MAX_VALUE 时不用 transferFrom，改用 ByteBuffer 读写
                    if (completedBytes > Integer.MAX_VALUE) {
                        if (!hasForceSuccess) {
                            outputChannel.force(true);
                            hasForceSuccess = true;
                        }

                        // These reads and writes take explicit positions and can move up to the
                        // 256 KiB buffer size per step. force(true) after each write pushes
                        // content and metadata to the device.
                        inputChannel.read(byteBuffer, completedBytes);
                        byteBuffer.flip();
                        writeByteLen = outputChannel.write(byteBuffer, completedBytes);
                        outputChannel.force(true);
                        byteBuffer.compact();
                    } else {
                        writeByteLen = outputChannel.transferFrom(inputChannel, completedBytes, currentByteToRead);
                    }

                    // A step that moves zero bytes leaves completedBytes unchanged, so the next
                    // pass retries the same position; the flag only controls logging.
                    if (writeByteLen <= 0) {
                        if (!hasByteCountZeroIssue) {
                            gDebug.e("hasByteCountZeroIssue");
                        }
                        hasByteCountZeroIssue = true;
                    }

                    completedBytes += writeByteLen;
                } catch (ClosedByInterruptException e) {
                    // 当复制过程中被取消后，dest可能会被中断，需要删除此文件
                    gDebug.d("Cancel copy by interrupt");
                    // The destination is deleted whether or not the listener cancelled. If it did
                    // not, cancelled stays false and false is returned, so the
                    // contentEqualsRoughly call in doCopy then throws FileNotFoundException for
                    // the missing target.
                    if (dest.exists()) {
                        delete(dest);
                    }
                    if (progressListener != null && progressListener.isCancelled()) {
                        gDebug.i("Copy is cancelled.");
                        cancelled = true;
                    }
                    // 被中断后停止复制
                    break;
                } catch (IllegalArgumentException e) {
                    if (dest.exists()) {
                        delete(dest);
                    }

                    // Wrapped so that callers only have to handle IOException.
                    throw new IOException(e);
                }

                // 已取消时不再更新进度
                if (progressListener != null && !progressListener.isCancelled()) {
                    progressListener.updateProgress(completedBytes, totalToReadBytes);
                }
            }

            // Skipped on cancel because the destination has already been deleted.
            if (!cancelled) {
                output.flush();
                output.getFD().sync();
            }
            if (hasByteCountZeroIssue) {
                gDebug.e("hasByteCountZeroIssue");
            }
            return cancelled;
        } catch (Exception e) {
            // 复制失败后删除dest
            if (dest.exists()) {
                delete(dest);
            }

            throw e;
        } finally {
            // Channels are closed before the streams they came from; each close ignores errors.
            IOUtils.closeQuietly(outputChannel);
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(inputChannel);
            IOUtils.closeQuietly(input);
        }
    }


    public static void copyFolder(File source, File dest, boolean preserveFileDate) throws IOException {
        // Existing destination files make the copy throw because replace is false.
        copyFolder(source, dest, preserveFileDate, false);
    }

    /**
     * A missing source is silently skipped, and a plain-file source is copied as a file. Every
     * folder in the source, including an empty one, is created at dest.
     */
    public static void copyFolder(File source, File dest, boolean preserveFileDate, boolean replace) throws IOException {
        if (!source.exists()) {
            return;
        }
        if(source.isFile()){
            copyFile(source,dest,preserveFileDate,null,replace);
            return;
        }
        // If the destination exists as a plain file, ensureDirectory returns false and this
        // throws. An existing destination folder is merged into, and replace only affects files.
        if (!ensureDirectory(dest)) {
            throw new IOException("Fail to create directory, path: " + dest.getAbsolutePath());
        }

        File[] fileArray = source.listFiles();
        if (fileArray != null && fileArray.length > 0) {
            for (File currentFile : fileArray) {
                // The child path is built by joining with "/" and keeps each entry's original
                // name.
                File newDestFile = new File(dest + "/" + currentFile.getName());
                if (currentFile.isFile()) {
                    copyFile(currentFile, newDestFile, preserveFileDate, null, replace);
                } else {
                    copyFolder(currentFile, newDestFile, preserveFileDate, replace);
                }
            }
        }
    }

    
    /**
     * Returns the same File object when it does not exist. Otherwise it splits off the extension
     * at the last dot (a leading dot does not count), strips a trailing underscore-and-digits
     * suffix, and tries suffixes 1, 2, 3 and so on until a free name turns up. For example, if
     * photo_3.jpg exists it yields photo_1.jpg, or photo_2.jpg when that one is taken too. The
     * returned name is not created, so another writer can claim it first.
     */
    public static File getNewNameIfExists(File file) {
        if (!file.exists()) {
            return file;
        }

        String originalName = file.getName();
        int lastDotPosition = originalName.lastIndexOf(".");
        String baseName;
        String extension = "";
        if (lastDotPosition > 0) {
            extension = originalName.substring(lastDotPosition);
            baseName = originalName.substring(0, lastDotPosition);
        } else {
            baseName = originalName;
        }

        // 如果文件名以 _数字 结尾，去掉该后缀
        Pattern pattern = Pattern.compile("^(.*)_\\d+$");
        Matcher matcher = pattern.matcher(baseName);
        if (matcher.matches()) {
            baseName = matcher.group(1);
        }
        int suffix = 0;
        while (true) {
            suffix++;
            String newName = baseName + "_" + suffix + extension;
            File newFile = new File(file.getParent(), newName);
            if (!newFile.exists()) {
                return newFile;
            }
        }
    }

    
    /**
     * The check is by object identity, which getNewNameIfExists keeps for a free path. An existing
     * file is renamed to the first free suffixed name, which leaves its original path free.
     */
    public static void newName(File file) {
        File newFile = getNewNameIfExists(file);
        if (newFile != file) {
            gDebug.d("newName: " + file);
            FileUtils.renameTo(file, newFile);
        }
    }

    /**
     * Null or empty names are invalid; otherwise a name fails if it contains any of the characters
     * in INVALID_CHAR_IN_FILE_PATH.
     */
    public static boolean isValidFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (int i = 0; i < INVALID_CHAR_IN_FILE_PATH.length(); i++) {
            char ch = INVALID_CHAR_IN_FILE_PATH.charAt(i);
            if (name.indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The character class matches pipe, slash, colon, asterisk, question mark, double quote,
     * less-than and greater-than. Every match is replaced by replaceString.
     */
    private static String replaceInvalidChar(String name, String replaceString) {
        String pattern = "[\\|/|:|*|?|\"|<|>|\\|]";
        return name.replaceAll(pattern, replaceString);
    }

    /**
     * Extensions are kept lowercase without a dot; the lookups below lowercase their input with
     * the default locale before checking.
     */
    private static Set<String> HASH_SET_FILE_EXTENSION_IMAGE = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "bmp", "gif", "raw"));

    private static Set<String> HASH_SET_FILE_EXTENSION_VIDEO = new HashSet<>(Arrays.asList(
            "rm", "rmvb", "wmv", "mkv", "flv", "avi", "3g2", "3gp", "3gpp", "asx", "m4v", "mov", "mp4", "srt", "swf", "vob", "asf", "mpg", "m3u8"));

    private static Set<String> HASH_SET_FILE_EXTENSION_AUDIO = new HashSet<>(Arrays.asList(
            "ogg", "mp3", "wav", "wma", "gsm", "au", "amr"));

    public static String getMimeType(String name) {
        String type = null;
        try {
            type = URLConnection.getFileNameMap().getContentTypeFor(name);
        } catch (Exception e) {
            gDebug.w(e);
        }

        if (type == null) {
            String extension = FileUtils.getExtension(name);
            if (!TextUtils.isEmpty(extension)) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (type == null) {
                    if (isVideoByFileNameExtension(extension)) {
                        type = "video/*";
                    } else if (isImageByFileNameExtension(extension)) {
                        type = "image/*";
                    } else if (isAudioByFileNameExtension(extension)) {
                        type = "audio/*";
                    }
                }
            }
        }

        return type;
    }

    public static boolean isImageByFileNameExtension(String extension) {
        return !TextUtils.isEmpty(extension) && HASH_SET_FILE_EXTENSION_IMAGE.contains(extension.toLowerCase(Locale.getDefault()));
    }

    public static boolean isVideoByFileNameExtension(String extension) {
        return !TextUtils.isEmpty(extension) && HASH_SET_FILE_EXTENSION_VIDEO.contains(extension.toLowerCase(Locale.getDefault()));
    }

    public static boolean isAudioByFileNameExtension(String extension) {
        return !TextUtils.isEmpty(extension) && HASH_SET_FILE_EXTENSION_AUDIO.contains(extension.toLowerCase(Locale.getDefault()));
    }

    public static boolean isImageByFileName(String name) {
        return isImageByFileNameExtension(getExtension(name));
    }

    public static boolean isVideoByFileName(String name) {
        return isVideoByFileNameExtension(getExtension(name));
    }

    public static boolean isAudioByFileName(String name) {
        return isAudioByFileNameExtension(getExtension(name));
    }

    /**
     * True when the extension is in any one of the three sets.
     */
    public static boolean isMediaByFileName(String name) {
        return isImageByFileName(name) || isVideoByFileName(name) || isAudioByFileName(name);
    }

    /**
     * Returns the lowercased text after the last dot, without the dot. For example, "a/b.JPG"
     * gives "jpg". Null comes back for a null input, no dot, a dot in the first position, a
     * trailing dot, or a dot right after '/', so ".nomedia" and "dir/.hidden" both give null. Only
     * the last dot in the whole string is looked at.
     */
    public static String getExtension(String str) {
        String extension = null;

        if (str == null) {
            return null;
        }

        int dot = str.lastIndexOf(".");
        if (dot > 0 && dot < (str.length() - 1) && str.charAt(dot - 1) != '/') {
            try {
                extension = str.substring(dot + 1).toLowerCase(Locale.getDefault());
            } catch (Exception e) {
                // for issues that we don't know the cause, we need the complete file path
                throw new Error(e.getMessage() + ", File Path:" + str, e);
            }
        }

        return extension;
    }

    
    /**
     * The cancel result is dropped because no listener can cancel this form.
     */
    public static void moveFile(File srcFile, File destFile, boolean allowUseCopy) throws IOException {
        moveFile(srcFile, destFile, allowUseCopy, null);
    }

    
    /**
     * Refuses a missing source, an existing destination or the same canonical path, and needs a
     * parent folder it can create. It first tries renameTo. If that fails and allowUseCopy is set,
     * a file is copied with its date kept, or a folder through copyFolder without progress, and
     * then the source is deleted recursively. A cancelled file copy returns true with the source
     * left in place. Without allowUseCopy a failed rename ends in the IOException below.
     */
    public static boolean moveFile(File srcFile, File destFile, boolean allowUseCopy, ProgressListener progressListener) throws IOException {
        Objects.requireNonNull(srcFile, "Source file must not be null");
        Objects.requireNonNull(destFile, "Destination file must not be null");
        gDebug.event("Move file,  " + srcFile.getAbsolutePath() + " -> " + destFile.getAbsolutePath());

        if (!srcFile.exists()) {
            throw new FileNotFoundException(srcFile.getAbsolutePath() + " doesn't exist");
        }
        if (destFile.exists()) {
            throw new IOException("Dest file already exists, path: " + destFile.getAbsolutePath());
        }
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Src and dest are the same, src: " + srcFile.getAbsolutePath()
                    + ", dest: " + destFile.getAbsolutePath());
        }

        File parentDir = destFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException("Fail to create directory, path: " + parentDir.getAbsolutePath());
        }

        // Unlike the mkdirs check just above, this also throws for a destination with no parent
        // File.
        if (!ensureParentDirectoryOfFile(destFile)) {
            throw new IOException("Failed to ensure the parent directory of the file:" + destFile);
        }

        boolean needDeleteSrc = false;
        // Observers get onBeforeMove even when the rename fails and the copy fallback then runs.
        if (!renameTo(srcFile, destFile)) {
            gDebug.d("Rename in normal way failed.");

            if (allowUseCopy) {
                gDebug.d("Copy file");
                needDeleteSrc = true;
                if (srcFile.isFile()) {
                    boolean cancelled = copyFile(srcFile, destFile, true, progressListener);
                    if (cancelled) {
                        return true;
                    }
                } else {
                    copyFolder(srcFile, destFile, true);
                }
                // The result is ignored; a source that is only partly deleted is left as it is.
                deleteRecursively(srcFile);
            }
        }

        // Catches a failed rename when copying is not allowed.
        if (!destFile.exists()) {
            throw new IOException("Rename " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath() + " failed.");
        }

        // Removes a source file that deleteRecursively left behind, but only once the copied file
        // matches it by the sampled comparison.
        if (needDeleteSrc && srcFile.isFile() && FileUtils.contentEqualsRoughly(srcFile, destFile)) {
            gDebug.d("Delete source file:" + srcFile);
            delete(srcFile);
        }
        
        return false;
    }

    /**
     * Counts regular files at every depth; folders themselves are not counted. A missing path or a
     * plain file gives 0 and a warning.
     */
    public static long getFileCountOfFolder(File directory) {
        if (!directory.exists() || !directory.isDirectory()) {
            gDebug.w(directory.getAbsolutePath() + " doesn't exist.");
            return 0;
        }

        return countFileCount(directory);
    }

    /**
     * An entry whose listFiles returns null, such as an unreadable folder or a non-folder reached
     * through recursion, adds 0.
     */
    private static long countFileCount(File f) {
        long count = 0;
        File[] files = f.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isFile()) {
                count += 1;
            } else {
                count += countFileCount(file);
            }
        }
        return count;
    }

    /**
     * Only the mounted read-write state counts; a read-only mount gives false.
     */
    public static boolean isPrimaryStorageAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sizes come from File.getUsableSpace and getTotalSpace for the path's volume. A missing path
     * leaves both at 0, which makes copyFile's space check refuse any source that is not empty.
     */
    public static StorageInfo getStorageInfo(final String path) {
        StorageInfo storageInfo = new StorageInfo();
        storageInfo.path = path;

        if (!new File(path).exists()) {
            return storageInfo;
        }
        File pathFile = new File(path);

        storageInfo.availableSize = pathFile.getUsableSpace();
        storageInfo.totalSize = pathFile.getTotalSpace();
        return storageInfo;
    }

    
    /**
     * Unlike getExtension, the result includes the leading dot. Unknown image subtypes fall back
     * to ".jpg" and unknown video subtypes to ".mp4", so "image/heic" gives ".jpg". Every other
     * type family gives null.
     */
    public static String getExtensionFromMimeType(final String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if (mimeType.startsWith("image/")) {
            if (mimeType.endsWith("/jpeg")) {
                return ".jpg";
            } else if (mimeType.equals("image/png")) {
                return ".png";
            } else if (mimeType.equals("image/gif")) {
                return ".gif";
            } else if (mimeType.equals("image/webp")) {
                return ".webp";
            } else {
                return ".jpg";
            }
        } else if (mimeType.startsWith("video/")) {
            if (mimeType.equals("video/mp4")) {
                return ".mp4";
            } else if (mimeType.equals("video/rmvb")) {
                return ".rmvb";
            } else if (mimeType.equals("video/flv")) {
                return ".flv";
            } else if (mimeType.equals("video/quicktime")) {
                return ".mov";
            } else {
                return ".mp4";
            }
        }

        return null;
    }

    /**
     * When a base name is given and the MIME type maps to an extension, the cleaned name plus that
     * extension is returned and the URL is ignored; every image or video type maps. In other cases
     * the name comes from the URL's last path segment. For image or video types whose URL name has
     * no matching extension, it then tries a nested "url" query parameter, and falls back to the
     * base name (or the current time in milliseconds) plus the MIME extension.
     */
    public static String getFileNameFromUrl(final String url, final String mime, String fileNameWithoutExtension) {
        if (fileNameWithoutExtension != null) {
            fileNameWithoutExtension = cleanFileName(fileNameWithoutExtension);
            if (mime != null) {
                String extension = FileUtils.getExtensionFromMimeType(mime);
                if (extension != null) {
                    return fileNameWithoutExtension + extension;
                }
            }
        }

        String fileName = getFileNameFromUrl(url);
        // The timestamp fallback is used only when the caller gave no base name.
        String defFileNameWithoutExtension = (fileNameWithoutExtension != null) ? fileNameWithoutExtension : String.valueOf(System.currentTimeMillis());

        if (mime != null) {
            if (mime.startsWith("image/") && ((fileName == null) || !isImageByFileName(fileName))) {
                Uri parsedUrl = Uri.parse(url);
                String innerUrl = parsedUrl.getQueryParameter("url");
                if (innerUrl != null) {
                    fileName = getFileNameFromUrl(innerUrl);
                }
                if (fileName == null || !isImageByFileName(fileName)) {
                    return defFileNameWithoutExtension + getExtensionFromMimeType(mime);
                }
            }
            if (mime.startsWith("video/") && ((fileName == null) || !isVideoByFileName(fileName))) {
                Uri parsedUrl = Uri.parse(url);
                String innerUrl = parsedUrl.getQueryParameter("url");
                if (innerUrl != null) {
                    fileName = getFileNameFromUrl(innerUrl);
                }
                if (fileName == null || !isVideoByFileName(fileName)) {
                    return defFileNameWithoutExtension + getExtensionFromMimeType(mime);
                }
            }
        }

        return fileName;
    }

    /**
     * Cuts the query at the first '?' (only if it is not at index 0) and keeps the text after the
     * last '/'. A URL with no slash, or one that ends in '/', gives the current time in
     * milliseconds. The segment is URL-decoded as UTF-8 and trimmed at '!' when a dot comes before
     * it, so "a.jpg!thumb" becomes "a.jpg". Characters not allowed in a name are replaced with
     * underscores.
     */
    public static String getFileNameFromUrl(final String url) {
        String urlTemp = url.indexOf("?") > 0 ? url.substring(0, url.indexOf("?")) : url;
        int fileNameIndex = urlTemp.lastIndexOf("/");
        // If the last char of url is /, means the url is invalid
        if (fileNameIndex < 0 || fileNameIndex >= urlTemp.length() - 1) {
            return String.valueOf(System.currentTimeMillis());
        }
        String name = urlTemp.substring(fileNameIndex + 1);
        try {
            name = URLDecoder.decode(name, "UTF-8");
            int dotIndex = name.indexOf(".");
            int exclamationIndex = name.indexOf("!");
            if (dotIndex > 0 && exclamationIndex > 0) {
                if (dotIndex < exclamationIndex) {
                    // Like BU201609100017934.7.jpg!food800x 这种。
                    name = name.substring(0, exclamationIndex);
                }
            }

            name = replaceInvalidChar(name, "_");
        } catch (UnsupportedEncodingException | IllegalArgumentException ignore) {
            name = String.valueOf(System.currentTimeMillis());
        }
        return name;
    }

    /**
     * Uses the precheck result when it already decides the answer; otherwise both files are opened
     * and the byte comparison is passed to IOUtils.contentEquals.
     */
    private static boolean contentEquals(File source, File dest) throws IOException {
        int returnCode = precheck4ContentEquals(source, dest);
        if (returnCode >= 0) {
            return returnCode != 0;
        }

        InputStream input1 = null;
        InputStream input2 = null;
        try {
            input1 = new FileInputStream(source);
            input2 = new FileInputStream(dest);
            return IOUtils.contentEquals(input1, input2);
        } finally {
            IOUtils.closeQuietly(input1);
            IOUtils.closeQuietly(input2);
        }
    }

    /**
     * Compares byteSize bytes starting at offset in both files. A range running past either file's
     * end gives false; the case for file2 is also logged as an exception through the crash logger.
     * Each array is filled by one read call before bytesEqual compares them.
     */
    private static boolean contentEquals(File file1, File file2, long offset, int byteSize) throws IOException {
        if (offset + byteSize > file1.length()) {
            gDebug.e("offset + length is large than the length of file1:" + file1.getAbsolutePath() + ", offset: " + offset + ", length: " + byteSize + ", file1 length: " + file1.length());
            return false;
        }
        if (offset + byteSize > file2.length()) {
            String message = "offset + length is large than the length of file2:" + file2.getAbsolutePath() + ", offset: " + offset + ", length: " + byteSize + ", file2 length: " + file2.length();
            gDebug.e(message);
            ThinkCrashlytics.getInstance().logException(new IllegalArgumentException(message));
            return false;
        }

        RandomAccessFile input1 = null;
        RandomAccessFile input2 = null;
        try {
            input1 = new RandomAccessFile(file1, "r");
            input2 = new RandomAccessFile(file2, "r");
            byte[] array1 = new byte[byteSize];
            byte[] array2 = new byte[byteSize];

            // A fresh RandomAccessFile starts at position 0, so no seek is needed for offset 0.
            if (offset > 0) {
                input1.seek(offset);
                input2.seek(offset);
            }

            input1.read(array1);
            input2.read(array2);
            return bytesEqual(array1, array2);
        } finally {
            if (input1 != null) {
                input1.close();
            }
            if (input2 != null) {
                input2.close();
            }
        }
    }

    
    /**
     * Checks the length and then, for files of 50 bytes or more, compares only three 10-byte
     * windows: the head, the tail, and one starting at length/2 - 5. For a 1000-byte file these
     * are bytes 0–9, 990–999 and 495–504. Differences outside those windows go undetected. Files
     * under 50 bytes are compared in full.
     */
    public static boolean contentEqualsRoughly(File source, File dest) throws IOException {
        gDebug.d("contentEqualsRoughly, file 1: " + source + ", file2:" + dest);

        int returnCode = precheck4ContentEquals(source, dest);
        if (returnCode >= 0) {
            return returnCode != 0;
        }

        if (source.length() != dest.length()) {
            gDebug.d("length not equal, file1:" + source.length() + ", file2:" + dest.length());
            return false;
        }

        int byteSize = 10;
        if (source.length() < byteSize * 5) {
            return contentEquals(source, dest);
        }

        // read head
        if (!contentEquals(source, dest, 0, byteSize)) {
            return false;
        }

        // read tail
        if (!contentEquals(source, dest, source.length() - byteSize, byteSize)) {
            return false;
        }

        // read middle
        return contentEquals(source, dest, (source.length() / 2) - (byteSize / 2), byteSize);
    }

    
    /**
     * Returns 0 when the lengths differ (not equal), 1 when both paths resolve to the same
     * canonical file (equal), and -1 when a byte comparison is still needed. Callers read any
     * value of 0 or more as decided, with equality meaning the value is not 0. Null, missing or
     * folder arguments throw instead.
     */
    private static int precheck4ContentEquals(File file1, File file2) throws IOException {
        Objects.requireNonNull(file1, "File1 must not be null");
        Objects.requireNonNull(file2, "File2 must not be null");

        boolean file1Exists = file1.exists();
        if (!file1Exists) {
            throw new FileNotFoundException(file1 + " is not found");
        }

        boolean file2Exists = file2.exists();
        if (!file2Exists) {
            throw new FileNotFoundException(file2 + " is not found");
        }

        // file1 or file2 is a directory, can't compare them

        if (file1.isDirectory() || file2.isDirectory()) {
            throw new IOException("Can't compare directories, only files");
        }

        if (file1.length() != file2.length()) {
            gDebug.d("length not equal, file1:" + file1.length() + ", file2:" + file2.length());
            return 0;
        }

        if (file1.getCanonicalFile().equals(file2.getCanonicalFile())) {
            return 1;
        }

        return -1;
    }

    
    /**
     * The same reference, including both null, is equal. One null or different lengths is not
     * equal; otherwise the arrays are compared element by element.
     */
    public static boolean bytesEqual(byte[] array1, byte[] array2) {
        if (array1 == array2) {
            return true;
        }
        if (array1 == null || array2 == null) {
            return false;
        }
        if (array1.length != array2.length) {
            return false;
        }

        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }

        return true;
    }

    
    /**
     * Only the parent is resolved canonically first, so a linked parent folder does not make the
     * result true by itself. What is tested is whether the last name component resolves to a
     * different canonical path than its absolute path.
     */
    public static boolean isSymlink(File file) throws IOException {
        Objects.requireNonNull(file, "File must not be null");
        File fileInCanonicalDir;
        if (file.getParent() == null) {
            fileInCanonicalDir = file;
        } else {
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }
        return !fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
    }

    
    /**
     * The returned array always has size bytes; any positions one read call does not fill, such as
     * those past end of file, stay zero.
     */
    public static byte[] getBytes(File file, long offset, int size) throws IOException {
        RandomAccessFile input = null;
        try {
            input = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[size];
            input.seek(offset);
            input.read(bytes);
            return bytes;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * In "rws" mode each write updates content and metadata synchronously on the storage device,
     * as RandomAccessFile defines it.
     */
    public static String RANDOM_ACCESS_FILE_WRITE_MODE = "rws";

    public static final int FILE_WRITE_BUFFER_SIZE = 1024 * 4;

    
    /**
     * Seeking to the current length makes every write go at the end. "rws" mode creates a missing
     * file, whose length is 0.
     */
    public static void append(File file, byte[] bytes) throws IOException {
        RandomAccessFile output = null;
        try {
            output = new RandomAccessFile(file, "rws");
            output.seek(file.length()); // 定位到文件末尾
            output.write(bytes);
        } finally {

            IOUtils.closeQuietly(output);
        }
    }

    
    /**
     * Right-aligns bytes in a block of size bytes padded with leading zeros, appends the block,
     * and returns it. For size 8 and bytes {1,2,3} the block is 0,0,0,0,0,1,2,3. Input longer than
     * size throws before anything is written.
     */
    public static byte[] append(File file, byte[] bytes, int size) throws IOException {
        byte[] tmpBytes = new byte[size];
        if (bytes.length > size) {
            throw new IllegalArgumentException("The length of bytes must be less than " + size);
        }
        System.arraycopy(bytes, 0, tmpBytes, size - bytes.length, bytes.length);
        append(file, tmpBytes);
        return tmpBytes;
    }

    
    /**
     * Can only shrink or keep the length: a newLength above the current length throws
     * IllegalArgumentException, and an equal length leaves the file as it is.
     */
    public static void truncate(File file, long newLength) throws IOException {
        if (file.length() < newLength) {
            throw new IllegalArgumentException("New length " + newLength + " is invalid, it must be less than file length " + file.length());
        }

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "rws");
            raf.setLength(newLength);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    
    /**
     * Maps the region from position to position+bytes.length in read-write mode; a region past the
     * current end makes FileChannel.map grow the file. Absolute puts write each byte. force()
     * pushes the mapped changes to storage, and an AssertionError it raises is turned into an
     * IOException.
     */
    public static void overwrite(File file, byte[] bytes, int position) throws IOException {
        RandomAccessFile raf = null;
        FileChannel channel = null;
        try {
            raf = new RandomAccessFile(file, "rws");
            channel = raf.getChannel();
            final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, position, bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                buffer.put(i, bytes[i]);
            }
            try {
                buffer.force();
            } catch (AssertionError e) {
                throw new IOException(e);
            }

            buffer.clear();
        } finally {
            IOUtils.closeQuietly(raf);
            IOUtils.closeQuietly(channel);
        }
    }

    /**
     * Truncates the file and writes prefix followed by data. Unlike writeToFile there is no flush
     * or sync, and a failing close is thrown to the caller.
     */
    public static void join(File file, byte[] prefix, byte[] data) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, false);
            output.write(prefix);
            output.write(data);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Truncates and writes data with the same close handling as join.
     */
    public static void save(File file, byte[] data) throws IOException {
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file, false);
            output.write(data);
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    
    /**
     * Walks the name by code point so a surrogate pair stays whole, and drops every code point
     * found in ILLEGAL_CHARS. The result can be empty.
     */
    private static String cleanFileName(String name) {
        StringBuilder cleaned = new StringBuilder();
        // 按码点遍历，跳过非法字符
        for (int i = 0; i < name.length(); ) {
            final int c = name.codePointAt(i);
            if (Arrays.binarySearch(ILLEGAL_CHARS, c) < 0) {
                cleaned.appendCodePoint(c);
            }
            i += Character.charCount(c);
        }
        return cleaned.toString();
    }

    /**
     * Adds up the lengths of all non-folder entries at any depth; folders add nothing of their
     * own. Null gives 0, and a missing path gives 0 through File.length.
     */
    public static long getFileSize(File fileOrDirectory) {
        long length = 0;
        if (fileOrDirectory == null) {
            return length;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        length += getFileSize(file);
                    } else {
                        length += file.length();
                    }
                }
            }
        } else {
            length = fileOrDirectory.length();
        }
        return length;
    }

    /**
     * Expects an existing folder and creates an empty ".nomedia" file inside it. An existing flag
     * file makes createNewFile return false, which is ignored. A regular-file argument makes the
     * create throw an IOException, which is only logged.
     */
    public static void createNoMediaFlagFile(File file) {
        if (!file.exists()) {
            gDebug.e("Fail to create nomedia fie");
            return;
        }
        try {
            new File(file, ".nomedia").createNewFile();
        } catch (IOException e) {
            gDebug.e(e);
        }
    }

}
