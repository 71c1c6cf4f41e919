/*
 * Presents the plaintext of a file whose first content bytes are stored, encrypted, in a header
 * near the end of the file, while later bytes stay at their own offsets. Logical offsets below
 * jpgFileLength are served from mHeaderStartPosition plus the offset and decrypted by position
 * with the byte key from the tail. Later offsets are read at their raw offset and decrypted only
 * when fullEncrypt is set. Tail info comes from the constructor or is read lazily. init must run
 * before any read, skip or seek to fix the header geometry and create the operator.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.security.StreamSecurity;
import com.welvelix.common.security.local.exception.NotEncryptException;
import com.welvelix.common.security.local.model.BaseTailInfo;
import com.welvelix.common.security.local.model.TailInfoV1;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LocalDecryptInputStreamV1 extends InputStream implements Seekable {
    private StreamSecurity.ByteEncryptDecryptOperator mByteEncryptDecryptOperator;
    /**
     * Header geometry obtained from the tail operator in init; mHeaderLength is the number of
     * logical bytes served from the header.
     */
    private long mHeaderLength;
    private long mHeaderStartPosition;
    /**
     * Logical position in the decrypted content, kept between 0 and fileLength by seek and read.
     */
    private long mPosition;
    private ThinkRandomAccessFile mRaf;
    private FileTailOperatorV1 mTailOperator;
    private FileTailReader mTailReader;
    private TailInfoV1 mTailInfo;
    private String mPath;
    private boolean mInited = false;

    public LocalDecryptInputStreamV1(File originalFile, FileTailReader fileTailReader, FileTailOperatorV1 fileTailOperatorV1, TailInfoV1 tailInfo) throws IOException {
        this.mRaf = ThinkRandomAccessFile.create(originalFile, "r");
        this.mTailOperator = fileTailOperatorV1;
        this.mTailReader = fileTailReader;
        this.mTailInfo = tailInfo;
        this.mPath = originalFile.getAbsolutePath();
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        if (this.mTailInfo == null) {
            initTailInfo();
        }
        return (int) (this.mTailInfo.fileLength - this.mPosition);
    }

    @Override // java.io.InputStream
    public long skip(long byteCount) throws IOException {
        if (byteCount < 0) {
            throw new IOException("byteCount < 0: " + byteCount);
        }
        if (!this.mInited) {
            init();
            this.mInited = true;
        }
        // Clamped to the remaining bytes, then applied through seek so that the raw offset is
        // translated. Example: fileLength 100, position 90 and a skip of 50 move 10.
        long skipped = Math.min(byteCount, this.mTailInfo.fileLength - this.mPosition);
        seek(this.mPosition + skipped);
        return skipped;
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer, int offset, int expectedReadCount) throws IOException {
        if (!this.mInited) {
            init();
            this.mInited = true;
        }
        if (this.mPosition >= this.mTailInfo.fileLength) {
            return -1;
        }
        // At logical 0 the raw file must point into the header, because the first content bytes
        // live there.
        if (this.mPosition == 0) {
            this.mRaf.seek(this.mHeaderStartPosition);
        }
        // At the jpgFileLength boundary the raw file returns to the in-place region.
        if (this.mPosition == this.mTailInfo.jpgFileLength) {
            this.mRaf.seek(this.mTailInfo.jpgFileLength);
        }
        int actualReadCount = this.mRaf.read(buffer, offset, expectedReadCount);
        if (actualReadCount == -1) {
            return -1;
        }
        // In the header branch, decryption stops at the header end, and the rest of the request is
        // filled from raw offset jpgFileLength, so one call can span the boundary. Example: header
        // length and jpgFileLength 1000, fileLength 5000, position 990, 32 requested. Then 10
        // bytes are decrypted with positions 990 to 999, and 22 are read at raw 1000 and, if
        // fullEncrypt is set, decrypted with positions 1000 to 1021.
        if (this.mPosition < this.mHeaderLength) {
            if (this.mPosition + actualReadCount > this.mHeaderLength) {
                actualReadCount = (int) (this.mHeaderLength - this.mPosition);
            }
            for (int i = 0; i < actualReadCount; i++) {
                buffer[offset + i] = this.mByteEncryptDecryptOperator.decrypt(buffer[offset + i], this.mPosition + i);
            }
            int needReadCount = expectedReadCount - actualReadCount;
            // Keeps the extra bytes within fileLength so that tail bytes are not returned.
            if (this.mPosition + actualReadCount + needReadCount > this.mTailInfo.fileLength) {
                needReadCount = (int) ((this.mTailInfo.fileLength - this.mPosition) - actualReadCount);
            }
            if (needReadCount > 0) {
                this.mRaf.seek(this.mTailInfo.jpgFileLength);
                byte[] originalFileTailBytes = new byte[needReadCount];
                this.mRaf.read(originalFileTailBytes);
                if (this.mTailInfo.fullEncrypt) {
                    for (int i = 0; i < needReadCount; i++) {
                        originalFileTailBytes[i] = this.mByteEncryptDecryptOperator.decrypt(originalFileTailBytes[i], this.mPosition + actualReadCount + i);
                    }
                }
                System.arraycopy(originalFileTailBytes, 0, buffer, offset + actualReadCount, needReadCount);
                actualReadCount += needReadCount;
            }
        } else {
            // Past the header the raw offset equals the logical one, so only the fileLength clamp
            // and the optional full decryption apply.
            if (this.mPosition + actualReadCount > this.mTailInfo.fileLength) {
                actualReadCount = (int) (this.mTailInfo.fileLength - this.mPosition);
            }
            if (this.mTailInfo.fullEncrypt) {
                for (int i = 0; i < actualReadCount; i++) {
                    buffer[offset + i] = this.mByteEncryptDecryptOperator.decrypt(buffer[offset + i], this.mPosition + i);
                }
            }
        }
        if (actualReadCount > 0) {
            this.mPosition += actualReadCount;
        }
        return actualReadCount;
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
        if (this.mPosition == 0) {
            this.mRaf.seek(this.mHeaderStartPosition);
        }
        // Once the header is used up, the raw file jumps to jpgFileLength, where the in-place
        // bytes resume.
        if (this.mPosition == this.mHeaderLength) {
            this.mRaf.seek(this.mTailInfo.jpgFileLength);
        }
        int originalByte = this.mRaf.read();
        if (this.mTailInfo.fullEncrypt || this.mPosition < this.mHeaderLength) {
            // Decryption uses the logical position, matching the absolute offsets used when the
            // header was encrypted; the mask keeps the result in 0..255 so it cannot read as -1.
            originalByte = 255 & this.mByteEncryptDecryptOperator.decrypt((byte) originalByte, this.mPosition);
        }
        this.mPosition++;
        return originalByte;
    }

    private void init() throws IOException {
        if (this.mTailInfo == null) {
            initTailInfo();
        }
        // Computed once per stream; every read and seek depends on these two values.
        this.mHeaderStartPosition = this.mTailOperator.getHeaderStartPosition(this.mTailInfo);
        this.mHeaderLength = this.mTailOperator.getHeaderLength(this.mTailInfo);
        // Created only once, from the byte key stored in the tail.
        if (this.mByteEncryptDecryptOperator == null) {
            this.mByteEncryptDecryptOperator = new StreamSecurity.ByteArrayByteEncryptDecryptOperator(this.mTailInfo.byteKey);
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        IOUtils.closeQuietly(this.mRaf);
    }

    /**
     * Throws NotEncryptException when the reader finds no tail, and IOException for a tail that is
     * not version 1.
     */
    private void initTailInfo() throws IOException {
        BaseTailInfo baseTailInfo = this.mTailReader.getTailInfo(this.mRaf, false);
        if (baseTailInfo == null) {
            throw new NotEncryptException(this.mPath);
        }
        if (!(baseTailInfo instanceof TailInfoV1)) {
            throw new IOException("Not support for tail version: " + baseTailInfo.encryptVersion);
        }
        this.mTailInfo = (TailInfoV1) baseTailInfo;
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
        // Offsets inside the first jpgFileLength bytes map into the header, and later ones map to
        // themselves. Example: with the header at raw 7008, offset 10 seeks raw 7018.
        if (offset < this.mTailInfo.jpgFileLength) {
            this.mRaf.seek(this.mHeaderStartPosition + offset);
        } else {
            this.mRaf.seek(offset);
        }
        this.mPosition = offset;
    }
}
