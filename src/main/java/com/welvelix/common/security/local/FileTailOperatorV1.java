/*
 * Marks a file as encrypted by appending a version-1 tail. The tail holds the begin flag, the
 * first jpgFileLength bytes of a header file encrypted byte by byte with a per-file random key, a
 * block of tail fields, and the end flag. The per-file key is itself encrypted with mKey and
 * stored in the tail, so recovering it needs mKey. FileTailReader parses the fields backwards from
 * the end flag, so the write order and field widths in appendTailInfo must stay in step with
 * readByVersion1. updateMetaData rewrites only the tail fields in place, and the temp-file methods
 * store and read the same fields in a separate file.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.ThinkCrashlytics;
import com.welvelix.common.security.StreamSecurity;
import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.security.local.exception.NotEncryptException;
import com.welvelix.common.security.local.model.BaseTailInfo;
import com.welvelix.common.security.local.model.TailInfoV1;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * 在加密后的文件末尾追加：开始标签、用文件Key加密后的文件头部、尾部信息和结束标签
 */
public class FileTailOperatorV1 {

    /**
     * Written as the byte just before the end flag, after a type byte of 1. FileTailReader chooses
     * readByVersion1 when it sees the value 1.
     */
    private static final byte BYTE_VERSION = 1;
    /**
     * Size in bytes of the per-file header key made by generateRandomKey.
     */
    private static final int RANDOM_KEY_BYTE_COUNT = 4;
    private String mKey;
    /**
     * Built with the same key, so tails written here can be read back, including by updateMetaData
     * and the temp-file reader.
     */
    private FileTailReader mFileTailReader;

    public FileTailOperatorV1(String key) {
        mKey = key;
        mFileTailReader = new FileTailReader(key);
    }

    /**
     * 给文件添加用来识别文件是否已加密的信息的尾块
     *
     * @param original             要追加尾块的文件
     * @param headerFile           加密文件的头部部分
     * @param metaData             元数据，使用json格式存储
     * @param byteKey              用于加密头部的文件Key
     * @param fullEncrypt          是否是对全部数据进行加密
     * @param jpgFileLength        头部的长度
     * @param originalFileLength   原始文件长度，不包括tail部分
     */
    public void appendTail(File original, File headerFile, JSONObject metaData, byte[] byteKey,
                           boolean fullEncrypt, long jpgFileLength, long originalFileLength) throws IOException {
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(original, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            // Writing starts after the last existing byte, so the encrypted body stays intact.
            raf.seek(original.length());

            appendBeginTag(raf);
            appendEncryptedHeader(raf, headerFile, jpgFileLength, byteKey);
            appendTailInfo(raf, metaData, byteKey, fullEncrypt, jpgFileLength, originalFileLength);
            appendEndTag(raf);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * 重写尾部信息；写入失败时用内存中保存的原尾部数据恢复文件
     */
    public void updateMetaData(File encryptedFile, JSONObject metaData) throws IOException {
        // The metadata is read as well, although it is replaced below. A null result means there
        // is no end flag, so the file is reported as not encrypted.
        BaseTailInfo baseTailInfo = mFileTailReader.getTailInfo(encryptedFile, true);
        if (baseTailInfo == null) {
            throw new NotEncryptException(encryptedFile.getAbsolutePath());
        }
        // Version-0 tails have no header block, so they are left unchanged and no error is raised.
        if (!(baseTailInfo instanceof TailInfoV1)) {
            return;
        }
        TailInfoV1 tailInfo = (TailInfoV1) baseTailInfo;
        tailInfo.metaData = metaData;

        // The tail fields start right after the encrypted header block, whose position and size
        // come from the lengths stored in the tail.
        long tailStartPosition = getTailInfoStartPosition(tailInfo);
        // Takes an in-memory copy of everything from the tail fields to the end of the file, so
        // the old tail can be put back if the rewrite fails.
        byte[] tailBytes = getTailBytes(encryptedFile, tailStartPosition);

        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(encryptedFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            // Truncating drops the old fields and end flag first. The new metadata may be shorter,
            // and no stale bytes must remain after the new end flag.
            raf.setLength(tailStartPosition);
            try {
                raf.seek(tailStartPosition);
                appendTailInfo(raf, tailInfo.metaData, tailInfo.byteKey, tailInfo.fullEncrypt, tailInfo.jpgFileLength, tailInfo.fileLength);
                appendEndTag(raf);
            } catch (Exception e) {
                ThinkCrashlytics.getInstance().logException(e);
                // On failure, any partly written tail is cut off and the saved bytes are restored.
                // The exception is then rethrown, so the caller still sees the failure.
                raf.setLength(tailStartPosition);
                raf.write(tailBytes);
                throw e;
            }
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    private byte[] getTailBytes(File encryptedFile, long tailStartPosition) throws IOException {
        ByteArrayOutputStream baos = null;
        InputStream inputStream = null;
        long tailLength = encryptedFile.length() - tailStartPosition;
        try {
            inputStream = new FilePartialInputStream(encryptedFile, tailStartPosition, tailLength);
            // The tail length is cast to int to size the buffer, so the tail must fit in an int.
            baos = new ByteArrayOutputStream((int) tailLength);
            FileUtils.write(inputStream, baos);
            return baos.toByteArray();
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * 获取Header数据在加密文件中的起始位置
     */
    public long getHeaderStartPosition(TailInfoV1 tailInfoV1) {
        // The header block starts after the larger of the two lengths, plus the begin flag. For
        // example, fileLength 1000 and jpgFileLength 300 give 1000 plus the flag length;
        // fileLength 200 gives 300 plus the flag length.
        return (tailInfoV1.fileLength < tailInfoV1.jpgFileLength ? tailInfoV1.jpgFileLength : tailInfoV1.fileLength) + SecurityConstants.ENCRYPT_FLAG_BEGIN.length;
    }

    /**
     * 获取Header的数据长度
     */
    public long getHeaderLength(TailInfoV1 tailInfoV1) {
        // Returns the smaller of the two lengths. With fileLength 1000 and jpgFileLength 300 this
        // is 300.
        return tailInfoV1.fileLength < tailInfoV1.jpgFileLength ? tailInfoV1.fileLength : tailInfoV1.jpgFileLength;
    }

    /**
     * 将tail部分的信息写入到一个临时文件中
     */
    public void generateTailInfoTempFile(File tailInfoTempFile, JSONObject metaData, byte[] byteKey, boolean fullEncrypt, long jpgFileLength, long originalFileLength) throws IOException {
        // Any existing file is deleted first, so the fields start at offset 0. If the delete
        // fails, an IOException is thrown.
        if (tailInfoTempFile.exists() && !tailInfoTempFile.delete()) {
            throw new IOException("Cannot delete the tailTempFile:" + tailInfoTempFile);
        }
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(tailInfoTempFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            // Only the tail fields and the end flag are written, with no begin flag or header.
            // That is still enough for FileTailReader, which reads backwards from the end flag.
            appendTailInfo(raf, metaData, byteKey, fullEncrypt, jpgFileLength, originalFileLength);
            appendEndTag(raf);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    /**
     * 从临时文件中读取tail信息
     */
    public TailInfoV1 getTailInfoFromTailTempFile(File tailInfoTempFile) throws IOException {
        if (tailInfoTempFile == null || !tailInfoTempFile.exists()) {
            return null;
        }
        // Any result other than a version-1 tail, including a file with no end flag, gives null.
        BaseTailInfo tailInfo = mFileTailReader.getTailInfo(tailInfoTempFile, true);
        if (tailInfo instanceof TailInfoV1) {
            return (TailInfoV1) tailInfo;
        } else {
            return null;
        }
    }

    /**
     * 生成随机Key（byteKey 用于加密文件头部）
     */
    public byte[] generateRandomKey() {
        byte[] byteKey = new byte[RANDOM_KEY_BYTE_COUNT];
        // Fills the key bytes from a SecureRandom source.
        SecureRandom random = new SecureRandom();
        random.nextBytes(byteKey);
        return byteKey;
    }

    private void appendBeginTag(ThinkRandomAccessFile raf) throws IOException {
        raf.write(SecurityConstants.ENCRYPT_FLAG_BEGIN);
    }

    private void appendEndTag(ThinkRandomAccessFile raf) throws IOException {
        raf.write(SecurityConstants.ENCRYPT_FLAG_END);
    }

    private void appendEncryptedHeader(ThinkRandomAccessFile raf, File headerFile, long headerLength, byte[] byteKey) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        InputStream inputStream = null;
        try {
            // Reads at most headerLength bytes, starting from the beginning of headerFile.
            inputStream = new FilePartialInputStream(headerFile, 0, headerLength);
            StreamSecurity.ByteArrayByteEncryptDecryptOperator operator = new StreamSecurity.ByteArrayByteEncryptDecryptOperator(byteKey);
            int bytes;
            long offset = 0;
            while ((bytes = inputStream.read(buffer)) != -1) {
                for (int i = 0; i < bytes; i++) {
                    // Each byte is encrypted with its absolute offset in the header, so the offset
                    // carries across 4 KB chunks. For example, if the first read returns 4096
                    // bytes, the first byte of the next chunk uses offset 4096.
                    buffer[i] = operator.encrypt(buffer[i], offset + i);
                }
                raf.write(buffer, 0, bytes);
                offset += bytes;
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * 写入尾部信息：头部长度、原始文件长度、是否全部加密、加密后的文件Key及其长度、
     * 加密后的元数据及其长度、加密类型和版本
     * <br/>此方法没有对异常进行捕获处理
     *
     * @param jpgFileLength      头部的长度
     * @param originalFileLength 原始文件长度，不包括tail部分
     */
    private void appendTailInfo(ThinkRandomAccessFile raf, JSONObject metaData, byte[] byteKey, boolean fullEncrypt, long jpgFileLength, long originalFileLength) throws IOException {
        // 头部的长度
        raf.write(ByteBuffer.allocate(8).putLong(jpgFileLength).array());

        // 文件原本的大小（原始文件长度）
        raf.write(ByteBuffer.allocate(8).putLong(originalFileLength).array());

        // 文件是否被全部加密
        raf.write(fullEncrypt ? 1 : 0);

        // 加密后的文件Key及其长度
        byte[] encryptKeyByteArray = ThinkSecurity.encryptBytes(mKey, byteKey);
        // Unlike version 0, a failed encryption of the key or the metadata aborts with an
        // IOException rather than writing a tail without that field.
        if (encryptKeyByteArray == null) {
            throw new IOException("Cannot encrypt key");
        }
        // The key bytes come before their length. Reading backwards, the reader meets the length
        // first and can then step back over the key.
        raf.write(encryptKeyByteArray);
        raf.write(ByteBuffer.allocate(8).putLong(encryptKeyByteArray.length).array());

        // 元数据，使用json格式存储
        byte[] metaDataBytes = null;
        if (metaData != null) {
            metaDataBytes = ThinkSecurity.encryptToBytes(mKey, metaData.toString());
            if (metaDataBytes == null) {
                throw new IOException("Cannot encrypt metaData");
            }
        }
        if (metaDataBytes != null) {
            raf.write(metaDataBytes);
        }

        // 元数据的长度，0 代表没有元数据
        int metaDataLength = metaDataBytes == null ? 0 : metaDataBytes.length;
        // Stored as an 8-byte long. readByVersion1 rejects values above 1 MiB.
        raf.write(ByteBuffer.allocate(8).putLong(metaDataLength).array());

        // 加密类型和版本信息
        raf.write(new byte[]{1, BYTE_VERSION});
    }

    /**
     * For example, with fileLength 1000, jpgFileLength 300 and a begin flag of F bytes, the tail
     * fields start at 1000 + F + 300.
     */
    private long getTailInfoStartPosition(TailInfoV1 tailInfo) {
        return getHeaderStartPosition(tailInfo) + getHeaderLength(tailInfo);
    }

}
