/*
 * Serves a media player's reads from a local file through ThinkRandomAccessFile opened read-only;
 * each read seeks to the requested position, and the file stays open until close().
 */
package com.welvelix.common.security.local;

import android.media.MediaDataSource;

import java.io.File;
import java.io.IOException;

public class ThinkFileMediaDataSource extends MediaDataSource {

    private ThinkRandomAccessFile mRaf;

    public ThinkFileMediaDataSource(File file) throws IOException {
        mRaf = ThinkRandomAccessFile.create(file, "r");
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // The position is absolute from the file start; a single read is made, so fewer than size
        // bytes can come back.
        mRaf.seek(position);
        return mRaf.read(buffer, offset, size);
    }

    @Override
    public long getSize() throws IOException {
        return mRaf.length();
    }

    @Override
    public void close() throws IOException {
        mRaf.close();
    }
}
