/*
 * Reads the tails written by FileTailOperatorV0 and FileTailOperatorV1 by walking backwards from
 * the end of a file. getTailInfo first checks for the trailing end flag, then reads the two bytes
 * before it as encryption type and version. It hands the position of those bytes to readByVersion0
 * or readByVersion1. Each of these steps the position back over fixed 8-byte length fields and the
 * variable blocks those lengths describe. Metadata and the per-file key are decrypted with mKey,
 * which must be the key the writer used. Every read seeks to an absolute position first, so no
 * read depends on where the previous one left the file pointer.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.ThLog;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.security.local.exception.IllegalEncryptFileStateException;
import com.welvelix.common.security.local.model.BaseTailInfo;
import com.welvelix.common.security.local.model.TailInfoV0;
import com.welvelix.common.security.local.model.TailInfoV1;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTailReader {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("210603010B061F0B3D0A053B0204"));
    /**
     * Key used to decrypt the metadata and the stored per-file header key.
     */
    private String mKey;

    public FileTailReader(String key) {
        mKey = key;
    }

    /**
     * 判断文件末尾是否有加密结束标签
     *
     * @return true - 如果读取的tail为正确的 false - 如果读取的tail为空或不正确
     */
    public boolean hasTail(File srcFile) throws IOException {
        // A null or missing file returns false without being opened.
        if (srcFile == null || !srcFile.exists()) {
            return false;
        }
        ThinkRandomAccessFile raf = null;

        try {
            raf = ThinkRandomAccessFile.create(srcFile, "r");
            long flagEndPosition = raf.length() - SecurityConstants.ENCRYPT_FLAG_END.length;
            // A file shorter than the end flag cannot hold a tail.
            if (flagEndPosition < 0) {
                return false;
            }
            raf.seek(flagEndPosition);
            byte[] bytes = getByteArray(raf, flagEndPosition, SecurityConstants.ENCRYPT_FLAG_END.length);
            if (Arrays.equals(bytes, SecurityConstants.ENCRYPT_FLAG_END)) {
                return true;
            }
        } finally {
            IOUtils.closeQuietly(raf);
        }

        return false;
    }

    /**
     * 读取文件的尾信息
     *
     * @param includeMetaData 是否获取MetaData
     * @return 尾信息类，文件不存在或未加密时为 null
     */
    public BaseTailInfo getTailInfo(File file, boolean includeMetaData) throws IOException {
        ThinkRandomAccessFile raf = null;
        // A null or missing file gives null. Otherwise the file is closed after parsing, whether
        // parsing succeeds or throws.
        if (file != null && file.exists()) {
            try {
                raf = ThinkRandomAccessFile.create(file, "r");
                return getTailInfo(raf, includeMetaData);
            } finally {
                IOUtils.closeQuietly(raf);
            }
        }
        return null;
    }

    public BaseTailInfo getTailInfo(ThinkRandomAccessFile raf, boolean includeMetaData) throws IOException {
        BaseTailInfo tailInfo = null;
        long flagEndPosition = raf.length() - SecurityConstants.ENCRYPT_FLAG_END.length;
        if (flagEndPosition < 0) {
            gDebug.w("file is not encrypted");
            return null;
        }
        raf.seek(flagEndPosition);
        byte[] bytes = getByteArray(raf, flagEndPosition, SecurityConstants.ENCRYPT_FLAG_END.length);
        if (!Arrays.equals(bytes, SecurityConstants.ENCRYPT_FLAG_END)) {
            gDebug.w("file is not encrypted");
            return null;
        }
        // The type and version bytes sit directly before the end flag.
        long encryptTypePosition = flagEndPosition - 2;
        bytes = getByteArray(raf, encryptTypePosition, 2);
        // Only the version byte selects the parser; the type byte is just copied into the result.
        // An unknown version throws instead of returning null, so callers can tell it apart from a
        // file with no tail.
        if (bytes[1] == 0) {
            tailInfo = readByVersion0(raf, encryptTypePosition, includeMetaData, bytes);
        } else if (bytes[1] == 1) {
            tailInfo = readByVersion1(raf, encryptTypePosition, includeMetaData, bytes);
        } else {
            throw new IOException("Not supported encryption, " + bytes[1]);
        }
        return tailInfo;
    }

    private TailInfoV0 readByVersion0(ThinkRandomAccessFile raf, long position, boolean includeMetaData, byte[] bytes) throws IOException {
        TailInfoV0 tailInfo = new TailInfoV0();
        tailInfo.encryptType = bytes[0];
        tailInfo.encryptVersion = bytes[1];
        // Steps back over the 8-byte metadata length. For a file of S bytes with an end flag of E
        // bytes, the length sits at S−E−10, m bytes of metadata at S−E−10−m, and the original
        // length at S−E−18−m.
        position -= 8;

        // 读取元数据的长度
        long metaDataLength = getLength(raf, position);
        // The length must be non-negative, must fit before the current position, and must fit in
        // an int for the array read below.
        if (metaDataLength < 0 || metaDataLength > position || metaDataLength > Integer.MAX_VALUE) {
            throw new IllegalEncryptFileStateException("MetaDatLength is abnormal. MetaDataLength: " + metaDataLength + ", File path: " + raf.getFile());
        }
        // The position moves past the metadata even when it is not read, so fileLength is still
        // found.
        position -= metaDataLength;
        if (metaDataLength > 0 && includeMetaData) {
            bytes = getByteArray(raf, position, (int) metaDataLength);
            JSONObject metaData;
            String metaDatJson = ThinkSecurity.decryptFromByte(mKey, bytes);
            // A decryption failure is reported as IllegalEncryptFileStateException. Unparseable
            // JSON becomes a plain IOException.
            if (metaDatJson == null) {
                throw new IllegalEncryptFileStateException("Failed to decrypt metaDat from tail. MetaDatLength: " + metaDataLength + ", File path: " + raf.getFile());
            }
            try {
                metaData = new JSONObject(metaDatJson);
                tailInfo.metaData = metaData;
            } catch (JSONException e) {
                throw new IOException("Wrong JSON format");
            }
        }

        position -= 8;
        tailInfo.fileLength = getLength(raf, position);
        return tailInfo;
    }

    private TailInfoV1 readByVersion1(ThinkRandomAccessFile raf, long position, boolean includeMetaData, byte[] bytes) throws IOException {
        TailInfoV1 tailInfo = new TailInfoV1();
        tailInfo.encryptType = bytes[0];
        tailInfo.encryptVersion = bytes[1];
        position -= 8;

        // 读取元数据的长度
        long metaDataLength = getLength(raf, position);
        // Version 1 caps the metadata at 1 MiB (1048576 bytes) instead of checking it against the
        // current position.
        if (metaDataLength > 1024 * 1024 || metaDataLength < 0) {
            throw new IllegalEncryptFileStateException("MetaDatLength is abnormal. MetaDataLength: " + metaDataLength + ", File path: " + raf.getFile());
        }
        position -= metaDataLength;
        if (metaDataLength > 0 && includeMetaData) {
            bytes = getByteArray(raf, position, (int) metaDataLength);

            JSONObject metaData;
            String metaDatJson = ThinkSecurity.decryptFromByte(mKey, bytes);
            if (metaDatJson == null) {
                throw new IllegalEncryptFileStateException("Failed to decrypt metaDat from tail. MetaDatLength: " + metaDataLength + ", File path: " + raf.getFile());
            }
            try {
                metaData = new JSONObject(metaDatJson);
                tailInfo.metaData = metaData;
            } catch (JSONException e) {
                throw new IOException("Wrong JSON format");
            }
        }

        position -= 8;
        long byteKeyLength = getLength(raf, position);
        // Same range checks as for the version-0 metadata. The key sits directly before its own
        // length field.
        if (byteKeyLength < 0 || byteKeyLength > position || byteKeyLength > Integer.MAX_VALUE) {
            throw new IllegalEncryptFileStateException("ByteKeyLength is abnormal. ByteKeyLength: " + byteKeyLength + ", File path: " + raf.getFile());
        }

        position -= byteKeyLength;
        byte[] fileKey = getByteArray(raf, position, (int) byteKeyLength);

        // 解密 fileKey 字节数组
        tailInfo.byteKey = ThinkSecurity.decryptBytes(mKey, fileKey);

        // 是否全部加密
        position -= 1;
        // The flag is true only for the byte value 1 that appendTailInfo writes.
        tailInfo.fullEncrypt = getByteArray(raf, position, 1)[0] == 1;

        position -= 8;
        tailInfo.fileLength = getLength(raf, position);

        position -= 8;
        // jpgFileLength is the first tail field, directly after the encrypted header block.
        tailInfo.jpgFileLength = getLength(raf, position);

        return tailInfo;
    }

    /**
     * Reads 8 bytes at start and decodes them big-endian, the ByteBuffer default, matching the
     * putLong calls of the writers.
     */
    private static long getLength(ThinkRandomAccessFile raf, long start) throws IOException {
        byte[] bytes = new byte[8];
        raf.seek(start);
        raf.read(bytes);
        return ByteBuffer.wrap(bytes).getLong();
    }

    /**
     * Seeks to start and reads into a new array of exactly length bytes.
     */
    private static byte[] getByteArray(ThinkRandomAccessFile raf, long start, int length) throws IOException {
        byte[] result = new byte[length];
        raf.seek(start);
        raf.read(result);
        return result;
    }
}
