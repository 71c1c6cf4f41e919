/*
 * Decides whether a file needs the raw-plus-tail layout, because on some devices files longer than
 * 2147483647 bytes cannot be truncated. Only KitKat-level devices are probed: the check removes
 * the file's last byte with setLength, writes it back, and counts a failure whose cause reads
 * ftruncate EINVAL as the issue. Once a probe settles on Yes or No, the static cache answers all
 * later calls without probing again. Tail files are named by adding a fixed suffix to the raw
 * file's absolute path.
 */
package com.welvelix.common.security.local;

import android.os.Build;

import com.welvelix.common.ThLog;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TruncateIssueHelper {

    private static final String TAIL_FILE_POSTFIX = "_tail";

    /**
     * Equals Integer.MAX_VALUE; files up to this length are treated as free of the issue.
     */
    private static final long MAX_VALID_TRUNCATE_LENGTH = 2147483647l;

    private enum AbleToTruncateTo2GLength {Yes, No, Unknown}

    /**
     * Stays Unknown until a probe succeeds or fails with the EINVAL cause; any other exception
     * leaves it Unknown, so the next call probes again.
     */
    private static AbleToTruncateTo2GLength gAbleToTruncateTo2GLengthCache = AbleToTruncateTo2GLength.Unknown;
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("331D1A0A3C060202261C172A023E02031F012D"));

    public static File getTailFile(File rawFile) {
        return new File(rawFile.getAbsolutePath() + TAIL_FILE_POSTFIX);
    }

    public static boolean isTailFile(String filePath) {
        // Any path ending in the suffix matches, including a raw file whose own name ends that
        // way.
        return filePath.endsWith(TAIL_FILE_POSTFIX);
    }

    public static boolean hasIssue(File rawFile) throws IOException {
        // Covers API levels from KitKat up to but not including Lollipop; every other level
        // returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            long rawFileLength = rawFile.length();
            if (rawFile.length() <= MAX_VALID_TRUNCATE_LENGTH) {
                gDebug.d("less then " + MAX_VALID_TRUNCATE_LENGTH + " , no truncate issue");

                return false;
            }

            // A file of exactly 2147483648 bytes counts as having the issue without a probe, since
            // the probe would truncate it to 2147483647 bytes, a length this code treats as free
            // of the issue.
            if (rawFile.length() <= (MAX_VALID_TRUNCATE_LENGTH + 1l)) {
                gDebug.d("2G file, because cannot determine whether it has truncate issue, judge it as has issue");
                return true;
            }

            // begin 测试系统是否可以支持截断超过2G的文件
            if (gAbleToTruncateTo2GLengthCache == AbleToTruncateTo2GLength.Unknown) {
                RandomAccessFile randomAccessFile = null;
                long position = rawFileLength - 1;
                byte[] oneByte = new byte[1];
                try {
                    gDebug.d("Begin truncate test for " + rawFile.getAbsolutePath());
                    randomAccessFile = new RandomAccessFile(rawFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
                    randomAccessFile.seek(position);
                    // The last byte is saved first so the one-byte truncation can be undone.
                    randomAccessFile.read(oneByte);

                    gDebug.d("Before truncate file, file length:" + rawFileLength);
                    randomAccessFile.setLength(position);

                    gDebug.d("After truncate file, file length:" + rawFile.length());

                    // 还原最后的一个字节
                    randomAccessFile.seek(position);
                    // Writing the saved byte back at the old last index restores the original
                    // length.
                    randomAccessFile.write(oneByte);
                    gDebug.d("After restore file, file length:" + rawFile.length());

                    gAbleToTruncateTo2GLengthCache = AbleToTruncateTo2GLength.Yes;
                } catch (IOException ex) {

                    gDebug.w(ex);

                    // truncate测试期间，文件被删除了最后一个字节，因此需要恢复该字节
                    if (randomAccessFile != null && rawFile.length() == position) {
                        randomAccessFile.seek(position);
                        randomAccessFile.write(oneByte);
                    }

                    gDebug.d("Exception happen, file length:" + rawFile.length());

                    // Only this exact message on the cause marks the device as unable; the
                    // exception's own message is not checked.
                    if (ex.getCause() != null &&
                            "ftruncate failed: EINVAL (Invalid argument)".equals(ex.getCause().getMessage())) {
                        gDebug.d("Has 2G+ file truncate issue");

                        gAbleToTruncateTo2GLengthCache = AbleToTruncateTo2GLength.No;
                    } else {
                        // 其它异常则直接抛出
                        throw ex;
                    }
                } finally {
                    if (randomAccessFile != null) {

                        IOUtils.closeQuietly(randomAccessFile);
                    }
                }
            }
            // end 测试系统是否可以支持截断超过2G的文件

            if (gAbleToTruncateTo2GLengthCache == AbleToTruncateTo2GLength.No) {
                gDebug.d("Has 2G+ file truncate issue");

                return true;
            } else {
                gDebug.d("No 2G+ file truncate issue");

                return false;
            }
        } else {
            gDebug.d("Not kitkat, assume no truncate issue");
            return false;
        }
    }
}
