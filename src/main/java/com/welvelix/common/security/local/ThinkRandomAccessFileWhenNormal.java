/*
 * Opens one RandomAccessFile over the given file in the given mode and passes every
 * ThinkRandomAccessFile call to it unchanged. Pointer positions, lengths, reads and writes
 * therefore all count the raw bytes as they are on disk.
 */
package com.welvelix.common.security.local;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The usual case: every call goes straight to one {@link RandomAccessFile} over the file.
 */
public class ThinkRandomAccessFileWhenNormal extends ThinkRandomAccessFile {
    private final RandomAccessFile mRandomAccessFile;
    /**
     * Kept only so that getFile can return the same File object that was passed in.
     */
    private final File mFile;

    public ThinkRandomAccessFileWhenNormal(File file, String mode) throws FileNotFoundException {
        mFile = file;
        // Throws FileNotFoundException when the file cannot be opened in this mode, for example a
        // missing file in "r" mode.
        mRandomAccessFile = new RandomAccessFile(file, mode);
    }

    @Override
    public void close() throws IOException {
        // After close, any further read, write or seek on this object throws IOException.
        mRandomAccessFile.close();
    }

    @Override
    public File getFile() {
        return mFile;
    }

    @Override
    public long getFilePointer() throws IOException {
        return mRandomAccessFile.getFilePointer();
    }

    @Override
    public long length() throws IOException {
        return mRandomAccessFile.length();
    }

    @Override
    public int read() throws IOException {
        return mRandomAccessFile.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return mRandomAccessFile.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mRandomAccessFile.read(b, off, len);
    }

    @Override
    public void seek(long pos) throws IOException {
        // Seeking past the end does not change the length; only a later write there extends the
        // file.
        mRandomAccessFile.seek(pos);
    }

    @Override
    public void setLength(long newLength) throws IOException {
        // Shrinking the file truncates it and pulls the pointer back to the new end if it was
        // beyond it.
        mRandomAccessFile.setLength(newLength);
    }

    @Override
    public void write(int b) throws IOException {
        mRandomAccessFile.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        mRandomAccessFile.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mRandomAccessFile.write(b, off, len);
    }
}
