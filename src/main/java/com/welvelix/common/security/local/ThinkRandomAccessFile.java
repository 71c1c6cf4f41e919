package com.welvelix.common.security.local;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * 封装了文件的随机读写方法，对存在截断问题的文件使用单独的实现。
 */
public abstract class ThinkRandomAccessFile implements Closeable {

    /**
     * The implementation is chosen once per file when it is created. Callers use this factory so
     * files with a truncate issue get their own implementation.
     */
    public static ThinkRandomAccessFile create(File file, String accessMode) throws IOException {
        if (!TruncateIssueHelper.hasIssue(file)) {
            return new ThinkRandomAccessFileWhenNormal(file, accessMode);
        } else {
            return new ThinkRandomAccessFileWithTruncateIssue(file, accessMode);
        }
    }

    @Override
    public abstract void close() throws IOException;

    public abstract File getFile();

    /**
     * Returns the current offset in this file.
     *
     * @return     the offset from the beginning of the file, in bytes,
     *             at which the next read or write occurs.
     * @exception  IOException  if an I/O error occurs.
     */
    public abstract long getFilePointer() throws IOException;

    /**
     * Returns the length of this file.
     *
     * @return     the length of this file, measured in bytes.
     * @exception  IOException  if an I/O error occurs.
     */
    public abstract long length() throws IOException;

    public abstract int read() throws IOException;

    public abstract int read(byte[] b) throws IOException;

    public abstract int read(byte[] b, int off, int len) throws IOException;

    public abstract void seek(long pos) throws IOException;

    /**
     * Sets the length of this file.
     *
     * <p> If the present length of the file as returned by the
     * <code>length</code> method is greater than the <code>newLength</code>
     * argument then the file will be truncated.  In this case, if the file
     * offset as returned by the <code>getFilePointer</code> method is greater
     * than <code>newLength</code> then after this method returns the offset
     * will be equal to <code>newLength</code>.
     *
     * <p> If the present length of the file as returned by the
     * <code>length</code> method is smaller than the <code>newLength</code>
     * argument then the file will be extended.  In this case, the contents of
     * the extended portion of the file are not defined.
     *
     * @param      newLength    The desired length of the file
     * @exception  IOException  If an I/O error occurs
     */
    public abstract void setLength(long newLength) throws IOException;

    public abstract void write(int b) throws IOException;

    public abstract void write(byte[] b) throws IOException;

    public abstract void write(byte[] b, int off, int len) throws IOException;

    /**
     * Skips up to n bytes, never past the end of the file. If <code>n</code>
     * is zero or negative, no bytes are skipped.
     *
     * @param   n   the number of bytes to be skipped.
     * @return  the actual number of bytes skipped.
     * @exception  IOException  if an I/O error occurs.
     */
    public int skipBytes(int n) throws IOException {
        // Zero or negative n skips nothing.
        if (n > 0) {
            final long pos = getFilePointer();
            final long len = length();
            int skipCount = n;
            if (pos + skipCount > len) {
                // Clamps the skip to the end of the file. For example, pointer 90, length 100 and
                // n 30 skip and return 10. The cast is exact because the gap is smaller than n.
                skipCount = (int) (len - pos);
            }
            seek(pos + skipCount);
            return skipCount;
        } else {
            return 0;
        }

    }

}
