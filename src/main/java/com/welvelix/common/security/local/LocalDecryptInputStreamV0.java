/*
 * Presents the plaintext of a file whose content bytes were each XORed with one constant and kept
 * at their own offsets, followed by a tail. The tail info comes from the constructor or, when
 * null, is read through the tail reader on the first read, seek or available call. Its fileLength
 * bounds every read, so tail bytes are never returned. Logical and raw offsets are the same, so
 * seek maps straight through.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.security.local.exception.NotEncryptException;
import com.welvelix.common.security.local.model.BaseTailInfo;
import com.welvelix.common.security.local.model.TailInfoV0;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LocalDecryptInputStreamV0 extends InputStream implements Seekable {
    private static final byte KEY = -4;
    private long mPosition;
    private ThinkRandomAccessFile mRaf;
    private FileTailReader mTailReader;
    private TailInfoV0 mTailInfo;
    private String mPath;
    /**
     * Set once init has run, so later calls skip the tail lookup.
     */
    private boolean mInited = false;

    public LocalDecryptInputStreamV0(File originalFile, FileTailReader fileTailReader, TailInfoV0 tailInfo) throws IOException {
        this.mRaf = ThinkRandomAccessFile.create(originalFile, "r");
        this.mTailReader = fileTailReader;
        this.mTailInfo = tailInfo;
        this.mPath = originalFile.getAbsolutePath();
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        if (this.mTailInfo == null) {
            initTailInfo();
        }
        // Clamped at zero, so a position past fileLength reports nothing available.
        return (int) Math.max(0L, this.mTailInfo.fileLength - this.mPosition);
    }

    @Override // java.io.InputStream
    public long skip(long byteCount) throws IOException {
        if (byteCount < 0) {
            throw new IOException("byteCount < 0: " + byteCount);
        }
        // Advances the raw file and the logical position by the same count, since the two match in
        // this format.
        int skipped = this.mRaf.skipBytes((int) byteCount);
        this.mPosition += skipped;
        return skipped;
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        if (!this.mInited) {
            init();
            this.mInited = true;
        }
        if (this.mPosition >= this.mTailInfo.fileLength) {
            return -1;
        }
        int readBytes = this.mRaf.read(buffer, offset, byteCount);
        // Cuts the count at fileLength so that tail bytes are not decoded. Example: fileLength
        // 100, position 96 and 10 bytes read give 4.
        if (this.mPosition + readBytes > this.mTailInfo.fileLength) {
            readBytes = (int) (this.mTailInfo.fileLength - this.mPosition);
        }
        for (int i = 0; i < readBytes; i++) {
            buffer[offset + i] = (byte) (buffer[offset + i] ^ KEY);
        }
        if (readBytes > 0) {
            this.mPosition += readBytes;
        }
        return readBytes;
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        if (!this.mInited) {
            init();
            this.mInited = true;
        }
        if (this.mPosition >= this.mTailInfo.fileLength) {
            return -1;
        }
        // The result is masked to 0..255, so a decoded byte with its high bit set is not returned
        // as a negative value that looks like end of stream.
        int readByte = 255 & (KEY ^ ((byte) this.mRaf.read()));
        this.mPosition++;
        return readByte;
    }

    private void init() throws IOException {
        if (this.mTailInfo == null) {
            initTailInfo();
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        IOUtils.closeQuietly(this.mRaf);
    }

    /**
     * Throws NotEncryptException when the reader finds no tail, and IOException for a tail that is
     * not version 0.
     */
    private void initTailInfo() throws IOException {
        BaseTailInfo baseTailInfo = this.mTailReader.getTailInfo(this.mRaf, false);
        if (baseTailInfo == null) {
            throw new NotEncryptException(this.mPath);
        }
        if (!(baseTailInfo instanceof TailInfoV0)) {
            throw new IOException("Not support for tail version: " + baseTailInfo.encryptVersion);
        }
        this.mTailInfo = (TailInfoV0) baseTailInfo;
    }

    @Override // com.welvelix.common.security.local.Seekable
    public void seek(long offset) throws IOException {
        if (!this.mInited) {
            init();
            this.mInited = true;
        }
        if (offset < 0) {
            throw new IOException("offset < 0: " + offset);
        }
        if (offset > this.mTailInfo.fileLength) {
            throw new IOException("offset > File actual length. Offset: " + offset + ", File actual length: " + this.mTailInfo.fileLength);
        }
        // The offset needs no translation, because content bytes sit at their own raw offsets.
        this.mRaf.seek(offset);
        this.mPosition = offset;
    }
}
