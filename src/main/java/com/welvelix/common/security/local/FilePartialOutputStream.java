/*
 * Writes into a file from a given offset, using a random-access file opened in write mode and
 * seeked once in the constructor, so bytes replace existing content from that point. There is no
 * length limit, and close releases the file without throwing.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 从{@link java.io.File}中的一段范围写数据的OutputStream。
 */
public class FilePartialOutputStream extends OutputStream {

    // 被定位到了文件的指定位置
    private ThinkRandomAccessFile mRaf;

    public FilePartialOutputStream(File file, long offset) throws IOException {
        mRaf = ThinkRandomAccessFile.create(file, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
        mRaf.seek(offset);
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeQuietly(mRaf);
    }

    @Override
    public void write(int oneByte) throws IOException {
        mRaf.write(oneByte);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        mRaf.write(buffer, offset, count);
    }
}
