/*
 * Marks an already encrypted file with a version-0 tail so that FileTailReader.readByVersion0 can
 * later find and parse it, working backwards from the end of the file. appendTail opens the file
 * and seeks past its last byte. It then writes the begin flag, the tail content and the end flag,
 * in that order. The end flag must come last because the reader checks for it first.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.security.ThinkSecurity;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

class FileTailOperatorV0 {

    /**
     * Written as the byte just before the end flag, after a type byte of 1. The reader picks its
     * parser from this byte alone.
     */
    private static final byte BYTE_VERSION = 0;

    /**
     * Key that encrypts the metadata JSON. The reader must be built with the same key to decrypt
     * it.
     */
    private String mKey;

    public FileTailOperatorV0(String key) {
        mKey = key;
    }

    public void appendTail(File encryptedFile, JSONObject metaData, long originalFileLength) throws IOException {
        ThinkRandomAccessFile raf = null;
        try {
            raf = ThinkRandomAccessFile.create(encryptedFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            // Seeking to the current length makes every write an append, so the encrypted body is
            // not overwritten.
            raf.seek(encryptedFile.length());
            appendBeginTag(raf);
            appendTailContent(raf, metaData, originalFileLength);
            appendEndTag(raf);
        } finally {
            IOUtils.closeQuietly(raf);
        }
    }

    private void appendBeginTag(ThinkRandomAccessFile raf) throws IOException {
        raf.write(SecurityConstants.ENCRYPT_FLAG_BEGIN);
    }

    private void appendEndTag(ThinkRandomAccessFile raf) throws IOException {
        raf.write(SecurityConstants.ENCRYPT_FLAG_END);
    }

    /**
     * 写入尾块内容：原始文件大小、加密后的元数据、元数据长度、加密类型和版本
     * <br/>此方法没有对异常进行捕获处理
     *
     * @param originalFileLength 原本文件的大小，不包括tail部分
     */
    private void appendTailContent(ThinkRandomAccessFile raf, JSONObject metaData, long originalFileLength)
            throws IOException {

        // 文件原本的大小
        raf.write(ByteBuffer.allocate(8).putLong(originalFileLength).array());

        // 元数据，使用json格式存储
        byte[] metaDataBytes = null;
        // If metaData is null, or its encryption returns null, no metadata bytes are written and
        // the length field below records 0.
        if (metaData != null) {
            metaDataBytes = ThinkSecurity.encryptToBytes(mKey, metaData.toString());
        }
        if (metaDataBytes != null) {
            raf.write(metaDataBytes);
        }

        // 元数据的长度，0 代表没有元数据
        int metaDataLength = metaDataBytes == null ? 0 : metaDataBytes.length;
        // The int length is stored as an 8-byte big-endian long, because readByVersion0 reads
        // exactly 8 bytes at this spot.
        raf.write(ByteBuffer.allocate(8).putLong(metaDataLength).array());

        // 加密类型和版本信息
        raf.write(new byte[]{1, BYTE_VERSION});
    }

}
