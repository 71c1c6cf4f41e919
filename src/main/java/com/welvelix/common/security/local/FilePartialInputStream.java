/*
 * Exposes a window of a file, starting at offset and at most length bytes long, as an InputStream.
 * The random-access file is seeked to offset once in the constructor; mPosition then counts bytes
 * returned relative to that start, and both read methods report end of stream once it reaches
 * mLength.
 */
package com.welvelix.common.security.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 从{@link java.io.File}中读取一段范围内的输入流的InputStream。
 */
public class FilePartialInputStream extends InputStream {

    // 被定位到了文件的起始位置
    private ThinkRandomAccessFile mRaf;

    // 已经读取到的位置
    private long mPosition;

    // 允许读取的最大长度
    private long mLength;

    public FilePartialInputStream(File file, long offset, long length) throws IOException {
        mRaf = ThinkRandomAccessFile.create(file, "r");
        mRaf.seek(offset);
        mPosition = 0;
        mLength = length;
    }

    @Override
    public int available() throws IOException {
        // Bytes left in the window, worked out from the counters alone without asking the file.
        return (int) (mLength - mPosition);
    }

    @Override
    public int read() throws IOException {
        if (mPosition < mLength) {
            int res = mRaf.read();
            mPosition = mPosition + 1;
            return res;
        } else {
            // 返回-1标明已经读完了
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (mPosition >= mLength) {
            return -1;
        }

        // byteCount is not limited to the bytes left, so this read can run past the window end and
        // is trimmed below.
        int res = mRaf.read(buffer, byteOffset, byteCount);

        // 读取长度已经超过流允许的最大范围时，只返回范围内的部分，并把文件指针移回范围末尾
        if (res + mPosition > mLength) {
            // Example: with mLength 10, mPosition 8 and 4 bytes read, res is cut to 2 and
            // mPosition ends at 10.
            res = (int) (mLength - mPosition);
            mRaf.seek(mPosition + res);
        }

        // The guard stops a -1 from the file from moving mPosition backwards.
        if (res > 0) {
            mPosition = mPosition + res;
        }
        return res;
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (mRaf != null) {
            mRaf.close();
        }
    }

}
