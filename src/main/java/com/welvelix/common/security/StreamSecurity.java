/*
 * Applies a position-keyed XOR to whole streams. encrypt and decrypt copy input to output in
 * 4096-byte chunks and pass each byte, with its absolute offset in the stream, to a
 * ByteEncryptDecryptOperator. The offset rather than the chunk index drives the key, so the output
 * does not depend on how read() splits the data.
 */
package com.welvelix.common.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamSecurity {

    public static class ByteArrayByteEncryptDecryptOperator implements ByteEncryptDecryptOperator {

        private byte[] mKey;

        public ByteArrayByteEncryptDecryptOperator(byte[] key) {
            mKey = key;
        }

        @Override
        public byte encrypt(byte b, long position) {
            // The mask is key[p % length] XOR the low 8 bits of p. For key {0x10, 0x20} and p = 3
            // the mask is 0x20 ^ 0x03 = 0x23, turning 0x41 into 0x62. XOR undoes itself, so
            // decrypt reverses this with the same mask. An empty key makes the modulo throw
            // ArithmeticException.
            byte xored = (byte) (mKey[(int) (position % mKey.length)] ^ (byte) position);
            return (byte) (b ^ xored);
        }

        @Override
        public byte decrypt(byte b, long position) {
            // A negative position gives a negative remainder, which is rejected with
            // IllegalArgumentException before indexing the key.
            int bytePositionInKey = (int) (position % mKey.length);
            if (bytePositionInKey < 0) {
                throw new IllegalArgumentException("bytePositionInKey is negative, bytePositionInKey: " + bytePositionInKey
                        + ", position: " + position + ", mKey.length: " + mKey.length);
            }
            byte xored = (byte) (mKey[bytePositionInKey] ^ (byte) position);
            return (byte) (b ^ xored);
        }
    }

    public interface ByteEncryptDecryptOperator {
        byte encrypt(byte b, long position);

        byte decrypt(byte b, long position);
    }

    /**
     * 加密
     *
     * @return 处理过的数据总字节数加1
     */
    public static long encrypt(InputStream input, OutputStream output,
                               ByteEncryptDecryptOperator byteEncryptDecryptOperator) throws IOException {
        long totalByteCount = 0;
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = input.read(buffer)) != -1) {
            for (int i = 0; i < count; ++i) {
                buffer[i] = byteEncryptDecryptOperator.encrypt(buffer[i], totalByteCount + i);
            }
            output.write(buffer, 0, count);
            totalByteCount += count;
        }
        // The count is incremented once after the loop, so empty input returns 1 and n bytes
        // return n + 1.
        totalByteCount++;
        return totalByteCount;
    }

    /**
     * 解密
     *
     * @return 处理过的数据总字节数加1
     */
    public static long decrypt(InputStream input, OutputStream output,
                               ByteEncryptDecryptOperator byteEncryptDecryptOperator) throws IOException {
        long totalByteCount = 0;
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];
        int count;
        while ((count = input.read(buffer)) != -1) {
            for (int i = 0; i < count; ++i) {
                // Offsets restart at 0 for each call, so decryption must begin at the first
                // encrypted byte for the masks to line up.
                buffer[i] = byteEncryptDecryptOperator.decrypt(buffer[i], totalByteCount + i);
            }
            output.write(buffer, 0, count);
            totalByteCount += count;
        }
        totalByteCount++;
        return totalByteCount;
    }
}
