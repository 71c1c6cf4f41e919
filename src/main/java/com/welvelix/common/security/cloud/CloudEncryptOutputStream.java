/*
 * Encodes every written byte with a position-keyed operator built from the key and passes the
 * result to the wrapped stream, mirroring the decrypting input stream. mPosition starts at the
 * given offset, 0 by default, and grows with each byte written, so data split across many calls,
 * or resumed at an offset, encodes the same as one continuous write.
 */
package com.welvelix.common.security.cloud;

import com.welvelix.common.security.StreamSecurity;

import java.io.IOException;
import java.io.OutputStream;

public class CloudEncryptOutputStream extends OutputStream {

    private OutputStream mOutputStream;
    private StreamSecurity.ByteEncryptDecryptOperator mByteEncryptDecryptOperator;
    private long mPosition = 0;

    public CloudEncryptOutputStream(OutputStream out, byte[] key, long initPosition) {
        mOutputStream = out;
        mByteEncryptDecryptOperator = new StreamSecurity.ByteArrayByteEncryptDecryptOperator(key);
        mPosition = initPosition;
    }

    public CloudEncryptOutputStream(OutputStream out, byte[] key) {
        this(out, key, 0);
    }

    @Override
    public void write(int inByte) throws IOException {
        // Only the low 8 bits of inByte are encoded, matching the OutputStream contract.
        int outByte = mByteEncryptDecryptOperator.encrypt((byte) inByte, mPosition) & 0xFF;
        mOutputStream.write(outByte);
        mPosition++;
    }

    @Override
    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        // Encodes into a fresh array so the caller's buffer is left unchanged; byte i uses
        // position mPosition+i.
        byte[] newBuffer = new byte[byteCount];
        for (int i = 0; i < byteCount; i++) {
            newBuffer[i] = mByteEncryptDecryptOperator.encrypt(buffer[i + byteOffset], mPosition + i);
        }
        mOutputStream.write(newBuffer, 0, byteCount);
        mPosition += byteCount;
    }

    @Override
    public void close() throws IOException {
        mOutputStream.close();
    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }
}
