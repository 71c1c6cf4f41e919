/*
 * Builds, reads, rewrites and strips a trailer that is appended to an encrypted file. appendTail
 * writes a begin flag, an encrypted copy of the first bytes of the original file, a tail-info
 * block and an end flag. getTailInfo parses that block backwards from the end flag. This lets
 * updateMetaData truncate at the block's start and write a new block, and lets a temp file holding
 * only the block be read the same way. cutAllTail removes everything from the begin flag onward.
 * The byte key and metadata in the block are encrypted with the string key given to the
 * constructor, while the copied header bytes are encrypted with that byte key.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.ThLog;
import com.welvelix.common.security.StreamSecurity;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.security.local.exception.NotEncryptException;
import com.welvelix.common.security.local.model.TailInfoV1;
import com.welvelix.common.util.ByteArrayUtils;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 用于操作文件尾部的内容
 *
 */
class FileTailWorker {
    /**
     * Type and version bytes are written just before the end flag; the reader stores them in the
     * tail info without comparing them to these values.
     */
    private static final byte BYTE_TYPE = 1;
    private static final byte BYTE_VERSION = 1;
    private static final int ENCRYPT_TYPE_AND_VERSION_BYTE_COUNT = 2;
    /**
     * Every length field in the block is an 8-byte big-endian long, written and read through
     * ByteBuffer.
     */
    private static final int LENGTH_BYTE_COUNT = 8;
    /**
     * Upper bound on the encrypted metadata size that the reader accepts, and also the size of the
     * window at the end of the file that is searched for the begin flag.
     */
    private static final int MAX_TAIL_TOTAL_LENGTH = 10240;
    private static final int RANDOM_KEY_BYTE_COUNT = 4;
    private static ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("210603010B061F0B380016340204"));
    private static final byte[] ENCRYPT_FLAG_BEGIN = ByteArrayUtils.stringToByte(">>tyfs>>");
    private static final byte[] ENCRYPT_FLAG_END = ByteArrayUtils.stringToByte("<<tyfs<<");
    /**
     * String key used to encrypt and decrypt the byte key and the metadata; a tail can only be
     * read back with the same key that wrote it.
     */
    private String mKey;

    public FileTailWorker(String key) {
        this.mKey = key;
    }

    /**
     * Appends the whole trailer at the current end of encryptedFile, so calling it twice stacks
     * two trailers. jpgFileLength is also the number of leading original bytes copied into the
     * encrypted header. The four writes must keep this order: the reader steps back from the end
     * flag, and getHeaderStartPosition expects the header right after the begin flag.
     */
    public void appendTail(File encryptedFile, File originalFile, JSONObject metaData, byte[] byteKey, boolean fullEncrypt, long jpgFileLength, long fileLength) throws IOException {
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(encryptedFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            raf.seek(encryptedFile.length());
            appendBeginTag(raf);
            appendEncryptedHeader(raf, originalFile, jpgFileLength, byteKey);
            appendTailInfo(raf, metaData, byteKey, fullEncrypt, jpgFileLength, fileLength);
            appendEndTag(raf);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * Replaces only the metadata. The begin flag and encrypted header are kept, the file is cut at
     * the start of the old tail-info block, and the block is rewritten from the old values plus
     * the new metadata, followed by a fresh end flag. It throws NotEncryptException when no valid
     * tail is found, including when the file does not exist.
     */
    public void updateMetaData(File encryptedFile, JSONObject metaData) throws IOException {
        TailInfoV1 tailInfo = getTailInfo(encryptedFile);
        if (tailInfo == null) {
            throw new NotEncryptException(encryptedFile.getAbsolutePath());
        }
        tailInfo.metaData = metaData;
        // This offset is computed from the stored lengths, not searched for, so it holds only if
        // the begin flag sits at the larger of fileLength and jpgFileLength and the header spans
        // the smaller.
        long tailInfoPosition = getTailInfoStartPosition(tailInfo);
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(encryptedFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            // Truncating before writing drops the old block and end flag, so shorter new metadata
            // leaves no stale bytes behind.
            raf.setLength(tailInfoPosition);
            raf.seek(tailInfoPosition);
            appendTailInfo(raf, tailInfo.metaData, tailInfo.byteKey, tailInfo.fullEncrypt, tailInfo.jpgFileLength, tailInfo.fileLength);
            appendEndTag(raf);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * Returns null for a null or missing file, or when the parse rejects the tail; the file is
     * opened read-only and closed on every path.
     */
    private TailInfoV1 getTailInfo(File encryptedFile) throws IOException {
        ThinkRandomAccessFile raf = null;
        if (encryptedFile != null) {
            try {
                if (encryptedFile.exists()) {
                    raf = ThinkRandomAccessFile.create(encryptedFile, "r");
                    return getTailInfo(raf);
                }
            } finally {
                IOUtils.closeQuietly(raf);
            }
        }
        return null;
    }

    /**
     * Walks backwards from the end through the end flag, type and version, metadata length,
     * metadata, byte key length, byte key, full-encrypt flag, file length and jpg length. Each
     * position is found by subtracting the size of the field just read. Example: in a 5000-byte
     * file the end flag sits at 4992, type and version at 4990, and the metadata length at 4982.
     * It returns null on a wrong end flag, a bad metadata length or undecryptable metadata, and
     * throws IOException if the metadata is not JSON.
     */
    private TailInfoV1 getTailInfo(ThinkRandomAccessFile originalRaf) throws IOException {
        long endFlagPosition = originalRaf.length() - ENCRYPT_FLAG_END.length;
        originalRaf.seek(endFlagPosition);
        byte[] endFlag = getByteArray(originalRaf, endFlagPosition, ENCRYPT_FLAG_END.length);
        if (!Arrays.equals(endFlag, ENCRYPT_FLAG_END)) {
            gDebug.w("file is not encrypted");
            return null;
        }
        TailInfoV1 tailInfo = new TailInfoV1();
        long encryptTypePosition = endFlagPosition - ENCRYPT_TYPE_AND_VERSION_BYTE_COUNT;
        byte[] encryptTypeAndVersionBytes = getByteArray(originalRaf, encryptTypePosition, ENCRYPT_TYPE_AND_VERSION_BYTE_COUNT);
        tailInfo.encryptType = encryptTypeAndVersionBytes[0];
        tailInfo.encryptVersion = encryptTypeAndVersionBytes[1];
        long metaDataLengthPosition = encryptTypePosition - LENGTH_BYTE_COUNT;
        long metaDataByteCount = getLength(originalRaf, metaDataLengthPosition);
        // Rejects a negative length, a length above the cap, or one that would place the metadata
        // before the start of the file.
        if (metaDataByteCount < 0 || metaDataByteCount > MAX_TAIL_TOTAL_LENGTH || metaDataByteCount > metaDataLengthPosition) {
            gDebug.e("Invalid metaData length in tail: " + metaDataByteCount);
            return null;
        }
        long metaDataPosition = metaDataLengthPosition - metaDataByteCount;
        // A zero length means no metadata was written, and tailInfo.metaData is then left as
        // constructed.
        if (metaDataByteCount > 0) {
            byte[] metaDataEncryptedData = getByteArray(originalRaf, metaDataPosition, (int) metaDataByteCount);
            String metaData = ThinkSecurity.decryptFromByte(this.mKey, metaDataEncryptedData);
            if (metaData == null) {
                gDebug.e("Cannot decrypt metaData from tail");
                return null;
            }
            try {
                tailInfo.metaData = new JSONObject(metaData);
            } catch (JSONException je) {
                throw new IOException("Wrong JSON format");
            }
        }
        long byteKeyLengthPosition = metaDataPosition - LENGTH_BYTE_COUNT;
        long byteKeyEncryptedDataByteCount = getLength(originalRaf, byteKeyLengthPosition);
        long byteKeyPosition = byteKeyLengthPosition - byteKeyEncryptedDataByteCount;
        tailInfo.byteKey = ThinkSecurity.decryptBytes(this.mKey, getByteArray(originalRaf, byteKeyPosition, (int) byteKeyEncryptedDataByteCount));
        long fullEncryptPosition = byteKeyPosition - 1;
        byte[] fullEncryptFlag = getByteArray(originalRaf, fullEncryptPosition, 1);
        // Only the value 1 means full encryption; any other byte reads as false.
        tailInfo.fullEncrypt = fullEncryptFlag[0] == 1;
        long fileLengthPosition = fullEncryptPosition - LENGTH_BYTE_COUNT;
        tailInfo.fileLength = getLength(originalRaf, fileLengthPosition);
        long jpgFileLengthPosition = fileLengthPosition - LENGTH_BYTE_COUNT;
        tailInfo.jpgFileLength = getLength(originalRaf, jpgFileLengthPosition);
        return tailInfo;
    }

    /**
     * The header starts right after the 8-byte begin flag, which is expected at the larger of the
     * two lengths. Example: fileLength 5000 and jpgFileLength 2000 give 5008.
     */
    private long getHeaderStartPosition(TailInfoV1 tailInfo) {
        return (tailInfo.fileLength < tailInfo.jpgFileLength ? tailInfo.jpgFileLength : tailInfo.fileLength) + ENCRYPT_FLAG_BEGIN.length;
    }

    /**
     * The header length is the smaller of the two lengths. With 5000 and 2000 it is 2000, so the
     * tail-info block starts at 5008 + 2000 = 7008.
     */
    private long getHeaderLength(TailInfoV1 tailInfo) {
        return tailInfo.fileLength < tailInfo.jpgFileLength ? tailInfo.fileLength : tailInfo.jpgFileLength;
    }

    /**
     * Writes a standalone tail-info block plus end flag, with no begin flag or header, into a
     * fresh file. Any existing file is deleted first so that the block starts at offset 0.
     */
    public void generateTailInfoTempFile(File tailTempFile, JSONObject metaData, byte[] byteKey, boolean fullEncrypt, long jpgFileLength, long fileLength) throws IOException {
        if (tailTempFile.exists() && !tailTempFile.delete()) {
            throw new IOException("Cannot delete the tailTempFile:" + tailTempFile);
        }
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(tailTempFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            appendTailInfo(raf, metaData, byteKey, fullEncrypt, jpgFileLength, fileLength);
            appendEndTag(raf);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * The backward parse never touches the header, so a file from generateTailInfoTempFile parses
     * like a full trailer; null means there is no file or no valid tail.
     */
    public TailInfoV1 getTailInfoFromTailTempFile(File tailTempFile) throws IOException {
        if (tailTempFile == null || !tailTempFile.exists()) {
            return null;
        }
        return getTailInfo(tailTempFile);
    }

    /**
     * Reads 8 bytes at position as a big-endian long; for example, seven zero bytes followed by
     * 0x0A give 10.
     */
    private long getLength(ThinkRandomAccessFile raf, long position) throws IOException {
        byte[] bytes = new byte[LENGTH_BYTE_COUNT];
        raf.seek(position);
        raf.read(bytes);
        return ByteBuffer.wrap(bytes).getLong();
    }

    /**
     * Seeks, then fills a new array of byteCount bytes; a short read leaves the remaining entries
     * zero.
     */
    private byte[] getByteArray(ThinkRandomAccessFile raf, long position, int byteCount) throws IOException {
        byte[] bytes = new byte[byteCount];
        raf.seek(position);
        raf.read(bytes);
        return bytes;
    }

    /**
     * Returns 4 new bytes from SecureRandom, the byte key size this class produces.
     */
    public byte[] generateRandomKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[RANDOM_KEY_BYTE_COUNT];
        random.nextBytes(bytes);
        return bytes;
    }

    // Scans the last 10240 bytes backwards and returns the earliest begin flag position, or -1
    private long getTailBeginFlagPosition(File encryptedFile) throws IOException {
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(encryptedFile, "r");
            long fileLength = raf.length();
            // Limits the scan to the end window, or to the whole file when it is shorter. Example:
            // a 50000-byte file is checked from 49992 down to 39760.
            long stopPosition = fileLength >= MAX_TAIL_TOTAL_LENGTH ? fileLength - MAX_TAIL_TOTAL_LENGTH : 0L;
            long beginFlagPosition = -1;
            long checkPosition = raf.length() - ENCRYPT_FLAG_BEGIN.length;
            while (checkPosition >= stopPosition) {
                if (Arrays.equals(getByteArray(raf, checkPosition, ENCRYPT_FLAG_END.length), ENCRYPT_FLAG_BEGIN)) {
                    // The loop keeps going after a match and overwrites the result, so the lowest
                    // match in the window is returned.
                    beginFlagPosition = checkPosition;
                }
                checkPosition -= 1;
            }
            return beginFlagPosition;
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * Truncates the file at the begin flag, removing the header, tail block and end flag. It
     * returns false and leaves the file unchanged when no begin flag is found in the scanned
     * window.
     */
    public boolean cutAllTail(File encryptedFile) throws IOException {
        long position = getTailBeginFlagPosition(encryptedFile);
        if (position >= 0) {
            gDebug.d("Find tail begin tag, file:" + encryptedFile);
            ThinkRandomAccessFile raf = null;
            try {
                raf = ThinkRandomAccessFile.create(encryptedFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
                raf.setLength(position);
                gDebug.d("Cut successfully");
                return true;
            } finally {
                IOUtils.closeQuietly(raf);
            }
        }
        gDebug.d("Didn't found tail begin flag, don't cut tail, file:" + encryptedFile);
        return false;
    }

    private void appendBeginTag(ThinkRandomAccessFile encryptedRaf) throws IOException {
        encryptedRaf.write(ENCRYPT_FLAG_BEGIN);
    }

    private void appendEndTag(ThinkRandomAccessFile encryptedRaf) throws IOException {
        encryptedRaf.write(ENCRYPT_FLAG_END);
    }

    /**
     * Encrypts the first encryptSize bytes of originalFile in 4096-byte chunks. Each byte's
     * absolute offset is passed to the operator, so decryption by the same offset restores it.
     * Example: the first byte of the second chunk is encrypted with position 4096.
     */
    private void appendEncryptedHeader(ThinkRandomAccessFile encryptedRaf, File originalFile, long encryptSize, byte[] byteKey) throws IOException {
        byte[] buffer = new byte[4096];
        InputStream inputStream = null;
        try {
            inputStream = new FilePartialInputStream(originalFile, 0L, encryptSize);
            StreamSecurity.ByteEncryptDecryptOperator byteEncryptDecryptOperator = new StreamSecurity.ByteArrayByteEncryptDecryptOperator(byteKey);
            long bytePosition = 0;
            while (true) {
                int count = inputStream.read(buffer);
                if (count != -1) {
                    for (int i = 0; i < count; i++) {
                        buffer[i] = byteEncryptDecryptOperator.encrypt(buffer[i], bytePosition + i);
                    }
                    encryptedRaf.write(buffer, 0, count);
                    bytePosition += count;
                } else {
                    return;
                }
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Writes fields in the reverse of the order getTailInfo reads them, with each variable-length
     * part followed by its 8-byte length so the reader can step backwards. A null metaData writes
     * no bytes and a length of 0. A failed encryption of the key or of non-null metadata throws
     * IOException, leaving the bytes already written in place.
     */
    private void appendTailInfo(ThinkRandomAccessFile encryptedRaf, JSONObject metaData, byte[] byteKey, boolean fullEncrypt, long jpgFileLength, long fileLength) throws IOException {
        encryptedRaf.write(ByteBuffer.allocate(LENGTH_BYTE_COUNT).putLong(jpgFileLength).array());
        encryptedRaf.write(ByteBuffer.allocate(LENGTH_BYTE_COUNT).putLong(fileLength).array());
        encryptedRaf.write(fullEncrypt ? 1 : 0);
        byte[] byteKeyEncryptedData = ThinkSecurity.encryptBytes(this.mKey, byteKey);
        if (byteKeyEncryptedData == null) {
            throw new IOException("Cannot encrypt key");
        }
        encryptedRaf.write(byteKeyEncryptedData);
        encryptedRaf.write(ByteBuffer.allocate(LENGTH_BYTE_COUNT).putLong(byteKeyEncryptedData.length).array());
        byte[] metaDataEncryptedData = metaData == null ? null : ThinkSecurity.encryptToBytes(this.mKey, metaData.toString());
        if (metaData != null && metaDataEncryptedData == null) {
            throw new IOException("Cannot encrypt metaData");
        }
        if (metaDataEncryptedData != null) {
            encryptedRaf.write(metaDataEncryptedData);
        }
        int metaDataLength = metaDataEncryptedData == null ? 0 : metaDataEncryptedData.length;
        encryptedRaf.write(ByteBuffer.allocate(LENGTH_BYTE_COUNT).putLong(metaDataLength).array());
        encryptedRaf.write(new byte[]{BYTE_TYPE, BYTE_VERSION});
    }

    /**
     * Header start plus header length gives the offset where the tail-info block begins, which
     * updateMetaData uses as its truncation point.
     */
    private long getTailInfoStartPosition(TailInfoV1 tailInfo) {
        return getHeaderStartPosition(tailInfo) + getHeaderLength(tailInfo);
    }
}
