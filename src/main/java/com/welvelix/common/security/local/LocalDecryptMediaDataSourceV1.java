/*
 * Adapts the V1 decrypting stream to MediaDataSource so that a media player can read decrypted
 * content by absolute position. Each readAt seeks the shared stream first, which lets the stream
 * translate the position into the header or the in-place region. getSize reports the decrypted
 * length from the tail info passed in.
 */
package com.welvelix.common.security.local;

import android.media.MediaDataSource;

import com.welvelix.common.security.local.model.TailInfoV1;

import java.io.File;
import java.io.IOException;

public class LocalDecryptMediaDataSourceV1 extends MediaDataSource {
    private LocalDecryptInputStreamV1 mInputStream;
    /**
     * getSize reads fileLength from this field directly, so it must be non-null even though the
     * stream can load its own tail.
     */
    private TailInfoV1 mTailInfo;

    public LocalDecryptMediaDataSourceV1(File originalFile, FileTailReader fileTailReader, FileTailOperatorV1 fileTailOperatorV1, TailInfoV1 tailInfo) throws IOException {
        this.mInputStream = new LocalDecryptInputStreamV1(originalFile, fileTailReader, fileTailOperatorV1, tailInfo);
        this.mTailInfo = tailInfo;
    }

    @Override // android.media.MediaDataSource
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        this.mInputStream.seek(position);
        // Returns -1 at or past fileLength, which MediaDataSource treats as end of stream.
        return this.mInputStream.read(buffer, offset, size);
    }

    @Override // android.media.MediaDataSource
    public long getSize() throws IOException {
        return this.mTailInfo.fileLength;
    }

    @Override // android.media.MediaDataSource, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        this.mInputStream.close();
    }
}
