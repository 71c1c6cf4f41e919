/*
 * Wraps a stream and decodes each byte read from it with a position-keyed operator built from the
 * key, so each output byte depends on both the byte read and its offset in the whole stream.
 * mPosition starts at the offset passed to the constructor and grows with every byte read or
 * skipped, so reading can begin mid-stream as long as the caller passes the matching start offset.
 * Mark and reset are refused.
 */
package com.welvelix.common.security.cloud;

import com.welvelix.common.security.StreamSecurity;

import java.io.IOException;
import java.io.InputStream;

public class CloudDecryptInputStream extends InputStream {

    private InputStream mInputStream;
    private StreamSecurity.ByteEncryptDecryptOperator mByteEncryptDecryptOperator;
    /**
     * Stream offset of the next byte to decode; it must stay in step with the source, which is why
     * skip adds the skipped count too.
     */
    private long mPosition = 0;

    public CloudDecryptInputStream(InputStream in, byte[] key, long initPosition) {
        mInputStream = in;
        mByteEncryptDecryptOperator = new StreamSecurity.ByteArrayByteEncryptDecryptOperator(key);
        mPosition = initPosition;
    }

    @Override
    public int read() throws IOException {
        int inByte = mInputStream.read();
        if (inByte == -1) {
            return -1;
        }
        // Masking with 0xFF turns a negative decoded byte into 0..255, keeping -1 reserved for end
        // of stream.
        int outByte = mByteEncryptDecryptOperator.decrypt((byte) inByte, mPosition) & 0xFF;
        mPosition++;
        return outByte;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Passing null means no copy of the still-encoded bytes is kept.
        return read(buffer, byteOffset, byteCount, null);
    }

    /**
     * 多增加一个copyToBuffer参数来记录从流里获取的byte
     * @param buffer incoming byte buffer.
     * @param byteOffset buffer start offset
     * @param byteCount bytes to read
     * @param copyToBuffer save a copy to this array if not null
     * @return bytes actually read from stream
     * @throws IOException IOException
     */
    public int read(byte[] buffer, int byteOffset, int byteCount, byte[] copyToBuffer) throws IOException {
        // Each byte at index byteOffset+i is decoded with position mPosition+i; e.g. with
        // mPosition 100 and 3 bytes read, positions 100, 101 and 102 are used and mPosition ends
        // at 103.
        int readCount = mInputStream.read(buffer, byteOffset, byteCount);
        for (int i = 0; i < readCount; i++) {
            int index = i + byteOffset;
            if (copyToBuffer != null) {
                // The raw encoded byte is copied before it is overwritten, at the same index as in
                // buffer, so copyToBuffer must be at least byteOffset+readCount long.
                copyToBuffer[index] = buffer[index];
            }
            buffer[index] = mByteEncryptDecryptOperator.decrypt(buffer[index], mPosition + i);
        }
        mPosition += readCount;
        return readCount;
    }

    @Override
    public long skip(long l) throws IOException {
        long skipLength = mInputStream.skip(l);
        // Skipped bytes still advance the position so later bytes decode with their true offset.
        mPosition += skipLength;
        return skipLength;
    }

    @Override
    public void close() throws IOException {
        mInputStream.close();
    }

    @Override
    public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IllegalStateException("Not support for reset");
    }

    @Override
    public void mark(int readlimit) {
        throw new IllegalStateException("Not support for mark");
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
