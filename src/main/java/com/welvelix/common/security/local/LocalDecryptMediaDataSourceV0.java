/*
 * Adapts the V0 decrypting stream to MediaDataSource so that a media player can read decrypted
 * content by absolute position. The stream keeps a single position, so each readAt seeks before
 * reading. getSize reports the decrypted length from the tail info passed in, not from the file
 * size.
 */
package com.welvelix.common.security.local;

import android.media.MediaDataSource;

import com.welvelix.common.security.local.model.TailInfoV0;

import java.io.File;
import java.io.IOException;

public class LocalDecryptMediaDataSourceV0 extends MediaDataSource {
    private LocalDecryptInputStreamV0 mInputStream;
    /**
     * getSize reads fileLength from this field directly, so it must be non-null here even though
     * the stream can load its own tail.
     */
    private TailInfoV0 mTailInfo;

    public LocalDecryptMediaDataSourceV0(File originalFile, FileTailReader fileTailReader, TailInfoV0 tailInfo) throws IOException {
        this.mInputStream = new LocalDecryptInputStreamV0(originalFile, fileTailReader, tailInfo);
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
