/*
 * Presents a raw file plus a companion tail file as one random-access file, so the content can
 * grow past the raw file without the raw file ever being shortened. A position below the raw
 * file's current length maps into the raw file, and a position p at or beyond it maps to offset p
 * minus that length in the tail file, whose path comes from TruncateIssueHelper.getTailFile. One
 * logical position is tracked here, and seek keeps both underlying pointers in line with it. read
 * and write send each call to the raw file, the tail file, or both in turn, and the tail handle is
 * opened only on first use.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ThinkRandomAccessFileWithTruncateIssue extends ThinkRandomAccessFile {
    private RandomAccessFile mRandomAccessRawFile;
    /**
     * Null until the tail is first needed, and set back to null when setLength cuts the length
     * back to the raw length.
     */
    private RandomAccessFile mRandomAccessTailFile;
    private File mRawFile;
    private File mTailFile;
    /**
     * Logical position across both files; read, write and seek move it, and getFilePointer returns
     * it.
     */
    private long mPosition;
    /**
     * One-byte buffer shared by the single-byte read and write.
     */
    private byte[] mScratch;

    public ThinkRandomAccessFileWithTruncateIssue(File file, String mode) throws FileNotFoundException {
        mScratch = new byte[1];
        mPosition = 0l;

        mRawFile = file;
        mTailFile = TruncateIssueHelper.getTailFile(file);

        // Only the raw file is opened here; the tail file is left untouched until a call needs it.
        mRandomAccessRawFile = new RandomAccessFile(mRawFile, mode);
    }

    @Override
    public void close() throws IOException {
        mRandomAccessRawFile.close();

        if (mRandomAccessTailFile != null) {
            mRandomAccessTailFile.close();
        }
    }

    @Override
    public long length() throws IOException {
        // File.length gives 0 for a missing tail, so without a tail this is just the raw length.
        return mRawFile.length() + mTailFile.length();
    }

    @Override
    public int read() throws IOException {
        // Masking with 255 returns the byte as 0 to 255, which keeps -1 free to mean end of file.
        return this.read(mScratch) != -1 ? mScratch[0] & 255 : -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int byteOffset, int byteCount) throws IOException {
        if (byteOffset >= 0 && byteCount >= 0) {
            if (byteOffset + byteCount > b.length) {
                throw new IndexOutOfBoundsException("ByteOffset + byteCount cannot be great than buffer length. ByteOffset: " + byteOffset + ", byteCount: " + byteCount + ", bufferLength: " + b.length);
            }

            long rawFileLength = mRawFile.length();
            // The tail is used once the requested range reaches the raw end; with no tail file,
            // every read stays on the raw file, which reports end of file past its length.
            if (mTailFile.exists() && (mPosition + byteCount) >= rawFileLength) {
                // 要读的内容涉及tail文件
                ensureRandomAccessTailFileCreated();

                if (mPosition < rawFileLength) {
                    // 要从raw文件部分和tail文件部分都读一部分

                    // begin 从raw文件中读取最后面的一部分

                    // 当前从raw文件要possion开始要读取的最后一部分内容
                    int fileNeedReadCount = (int) (rawFileLength - mPosition);
                    // Example: raw length 100, position 90 and byteCount 20 read 10 bytes here and
                    // ask the tail for the other 10, capped at the tail's length, so a 4-byte tail
                    // gives 14.
                    int readCount = mRandomAccessRawFile.read(b, byteOffset, fileNeedReadCount);

                    // end 从raw文件中读取最后面的一部分

                    // begin 从tail文件的开头读取一部分

                    long tailFileLength = mTailFile.length();
                    int needReadTailFileLength = byteCount - fileNeedReadCount;
                    int readTailFileLength;
                    if (needReadTailFileLength <= tailFileLength) {
                        readTailFileLength = needReadTailFileLength;
                    } else {
                        readTailFileLength = (int) tailFileLength;
                    }
                    // Reads from the tail's current pointer, which seek sets to 0 whenever the
                    // position lies inside the raw file.
                    int tailReadCount = mRandomAccessTailFile.read(b,
                            byteOffset + readCount, readTailFileLength);

                    // end 从tail文件的开头读取一部分

                    int byteSums = readCount + tailReadCount;
                    mPosition += byteSums;

                    return byteSums;

                } else {
                    // 要读的内容都在tail文件里面
                    // begin 从tail文件中读取指定长度的内容
                    int tailReadCount = mRandomAccessTailFile.read(b, byteOffset, byteCount);
                    // end 从tail文件中读取指定长度的内容
                    if (tailReadCount > 0) {
                        mPosition += tailReadCount;
                    }
                    return tailReadCount;
                }
            } else {
                // 要读的内容都在raw文件里面
                int rawReadCount = mRandomAccessRawFile.read(b, byteOffset, byteCount);
                if (rawReadCount > 0) {
                    mPosition += rawReadCount;
                }
                return rawReadCount;
            }
        } else {
            throw new IndexOutOfBoundsException("ByteOffset or byteCount cannot cannot be negative. ByteOffset: " + byteOffset + ", byteCount: " + byteCount);
        }
    }

    @Override
    public void seek(long position) throws IOException {
        long rawFileLength = mRawFile.length();

        // Example: raw length 100 and position 130 leave the raw pointer at 100 and the tail
        // pointer at 30.
        if (position < rawFileLength) {
            // 定位到raw文件中的position
            mRandomAccessRawFile.seek(position);

            // 定位到存在tail的情况下，tail文件从0开始
            if (mTailFile.exists()) {
                ensureRandomAccessTailFileCreated();
                mRandomAccessTailFile.seek(0);
            }
        } else {
            // 定位到raw文件末尾
            mRandomAccessRawFile.seek(rawFileLength);

            // 定位到存在tail的情况下，tail文件从（position - rawFileLength）开始
            if (mTailFile.exists()) {
                ensureRandomAccessTailFileCreated();
                mRandomAccessTailFile.seek(position - rawFileLength);
            }
        }

        mPosition = position;
    }

    @Override
    public void setLength(long newLength) throws IOException {
        long rawFileLength = mRawFile.length();

        // The raw file is never shortened here; only the tail takes up length changes.
        if (newLength < rawFileLength) {
            throw new IOException("New length cannot be less than the raw file. New Length: " + newLength + ", raw file length: " + rawFileLength);
        }

        if (newLength == rawFileLength) {
            if (mRandomAccessTailFile != null) {
                // truncate的时候，删除tail文件，把tail文件的handler置空
                mRandomAccessTailFile.close();
                mRandomAccessTailFile = null;
            }

            // With the tail gone, later calls treat the raw file as the whole content.
            if (mTailFile.exists() && !mTailFile.delete()) {
                throw new IOException("Tail file cannot be delete. Tail file: " + mTailFile);
            }
        } else {
            // Example: raw length 100 and newLength 130 give a 30-byte tail.
            ensureRandomAccessTailFileCreated();

            // 设置tail文件的长度为实际长度减去raw文件长度
            mRandomAccessTailFile.setLength(newLength - rawFileLength);
        }

        // Example: newLength 130 moves a position of 140 to 130.
        if (mPosition >= newLength) {
            seek(newLength);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        // Only the low 8 bits are kept.
        mScratch[0] = (byte) (oneByte & 255);
        this.write(mScratch);
    }

    @Override
    public void write(byte[] b) throws IOException {
        this.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int byteOffset, int byteCount) throws IOException {
        if (byteOffset >= 0 && byteCount >= 0) {
            if (byteOffset + byteCount > b.length) {
                throw new IndexOutOfBoundsException("ByteOffset + byteCount cannot be great than buffer length. ByteOffset: " + byteOffset + ", byteCount: " + byteCount + ", bufferLength: " + b.length);
            }

            long rawFileLength = mRawFile.length();

            if (mPosition >= rawFileLength) {
                // 可以确保要写的内容都在tail文件里面，无需跨文件的写入
                ensureRandomAccessTailFileCreated();
                // Example: position 130 over a 100-byte raw file writes at tail offset 30.
                mRandomAccessTailFile.seek(mPosition - rawFileLength);

                // begin 写入tail文件
                mRandomAccessTailFile.write(b, byteOffset, byteCount);
                // end 写入tail文件
            } else if ((mPosition + byteCount) < rawFileLength) {
                // 可以确保要写的内容都在raw文件里面，无需跨文件的写入

                // begin 写入raw文件，直接
                mRandomAccessRawFile.write(b, byteOffset, byteCount);
                // end 写入raw文件
            } else {
                // 要跨文件写入

                int fileWriteCount = (int) (rawFileLength - mPosition);

                // begin 写入raw文件剩余文件空间
                mRandomAccessRawFile.write(b, byteOffset, fileWriteCount);
                // end 写入raw文件剩余文件空间

                // begin 写入tail文件的一部分
                ensureRandomAccessTailFileCreated();

                // Example: raw length 100, position 95 and byteCount 10 put 5 bytes at the end of
                // the raw file and 5 at the tail's current pointer.
                mRandomAccessTailFile.write(b, byteOffset + fileWriteCount, byteCount - fileWriteCount);

                // end 写入tail文件的一部分
            }

            // Advances by the full count, since each branch either writes every byte or throws.
            mPosition += byteCount;
        } else {
            throw new IndexOutOfBoundsException("ByteOffset or byteCount cannot cannot be negative. ByteOffset: " + byteOffset + ", byteCount: " + byteCount);
        }
    }

    @Override
    public long getFilePointer() {
        return mPosition;
    }

    @Override
    public File getFile() {
        // Returns only the raw file, never the tail.
        return mRawFile;
    }

    private void ensureRandomAccessTailFileCreated() throws FileNotFoundException {
        // One tail handle is reused until close, or until setLength truncates to the raw length.
        if (mRandomAccessTailFile == null) {
            mRandomAccessTailFile = new RandomAccessFile(mTailFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
        }
    }
}
