/*
 * Encrypts data written as a stream into a target file that starts out as a full copy of a jpg
 * input. The first jpgFileLength written bytes are held back in a header temp file. Later bytes
 * are appended after the jpg copy, and each one is encrypted by position when fullEncrypt is set.
 * The first write runs init(), which checks the target and its two temp files for a resumable
 * state and deletes them all if they are not in one. On append, init() splits a finished target
 * back into target, header temp and tail temp, so writing continues at the stored size with the
 * stored key. close() passes the header temp, key and final size to the tail operator and then
 * removes both temps.
 */
package com.welvelix.common.security.local;

import com.welvelix.common.ThLog;
import com.welvelix.common.security.StreamSecurity;
import com.welvelix.common.security.local.model.BaseTailInfo;
import com.welvelix.common.security.local.model.TailInfoV1;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Writes a stream whose first jpgFileLength bytes go to a header temp file and the rest are
 * appended to the target file, which first receives a full copy of the jpg input. close() passes
 * the header temp, key and final position to the tail operator. Temp files and tail info let an
 * interrupted write be resumed with append.
 */
public class LocalEncryptOutputStream extends OutputStream {
    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("2B000C05332218041D16142B2803131F1A100C1304020E02"));

    /**
     * Suffixes added to the target's name to form the two temp files in the same directory; for
     * example, photo.dat gives photo.dat.fe_header_temp and photo.dat.fe_tail_temp.
     */
    static final String HEADER_TEMP_FILE_EXTENSION = ".fe_header_temp";
    static final String TAIL_TEMP_FILE_EXTENSION = ".fe_tail_temp";

    /**
     * Opened in append mode by init(), so bytes land after the jpg copy (or after the retained
     * body once a split target has been truncated).
     */
    private OutputStream mTargetFileOutputStream;

    private FileTailOperatorV1 mFileTailOperator;
    private FileTailReader mFileTailReader;
    // 传入的参数
    private File mTargetFile;
    private JSONObject mMetaData;
    private JpgFileInput mJpgFileInput;

    /**
     * Taken from the jpg input at construction; logical positions below it go to the header temp,
     * and positions at or above it go to the target.
     */
    private long mJpgFileLength;

    // 加密过程中的临时文件：header temp存放jpgFileLength范围内写入的数据，tail temp只存放尾部信息
    private File mHeaderTempFile;
    private File mTailTempFile;

    /**
     * Opened in append mode, so a resumed session extends the header bytes left by the previous
     * one.
     */
    private OutputStream mHeaderTempFileOutputStream;

    /**
     * Built from mByteKey in init(); encrypt() takes a byte and its absolute logical position, so
     * a byte's position must match between writing and reading.
     */
    private StreamSecurity.ByteEncryptDecryptOperator mByteEncryptDecryptOperator;

    private boolean mFullEncrypt;
    /**
     * May be null from the caller; init() replaces it with the tail temp's key if one exists, or
     * otherwise generates a random key.
     */
    private byte[] mByteKey;
    /**
     * Logical bytes written across all sessions; on append it starts at getOutputSize(), and it is
     * used both as the encryption position and as the final size given to the tail.
     */
    private long mPosition;
    private boolean mAppend;

    private boolean mInited = false;


    /**
     * Only stores arguments and touches no file, so a stream that is never written to does nothing
     * until close(); jpgFileInput must be non-null because its length is read here.
     */
    public LocalEncryptOutputStream(String targetFilePath, JSONObject metaData, boolean fullEncrypt, boolean append,
                                    JpgFileInput jpgFileInput, byte[] byteKey, FileTailOperatorV1 fileTailOperator, FileTailReader fileTailReader) throws IOException {
        Objects.requireNonNull(targetFilePath, "targetFilePath should not be null");

        mFileTailOperator = fileTailOperator;
        mFileTailReader = fileTailReader;

        mTargetFile = new File(targetFilePath);
        mMetaData = metaData;
        mJpgFileInput = jpgFileInput;
        mJpgFileLength = jpgFileInput.getLength();
        mFullEncrypt = fullEncrypt;
        mAppend = append;
        mByteKey = byteKey;

    }

    @Override
    public void write(byte[] bytes, int off, int len) throws IOException {
        // Setup is deferred to the first write, so opening a stream and closing it without writing
        // leaves the files as they were.
        if (!mInited) {
            init();
            mInited = true;
        }

        int totalWriteLen = len;
        int writeToHeaderLen = 0;
        // Splits the buffer at jpgFileLength; for example, with length 100, position 90 and len
        // 25, the first 10 bytes go to the header temp and the remaining 15 go to the target.
        if (mPosition < mJpgFileLength) {
            int availLen = totalWriteLen;
            if (mPosition + availLen > mJpgFileLength) {
                // The cast cannot overflow because the value is smaller than len, which is an int.
                availLen = (int) (mJpgFileLength - mPosition);
            }

            // 放在header中
            mHeaderTempFileOutputStream.write(bytes, off, availLen);
            writeToHeaderLen = availLen;
        }

        int writeToTargetLen = totalWriteLen - writeToHeaderLen;
        if (writeToTargetLen > 0) {
            if (mFullEncrypt) {
                // Encrypts in place, so the caller's array is changed; each byte is keyed by its
                // absolute position, so in the example above the 15 target bytes use positions 100
                // to 114.
                for (int i = 0; i < writeToTargetLen; i++) {
                    int writeToHeaderOffset = off + writeToHeaderLen;
                    bytes[writeToHeaderOffset + i] = mByteEncryptDecryptOperator.encrypt(bytes[writeToHeaderOffset + i], mPosition + writeToHeaderLen + i);
                }
            }
            mTargetFileOutputStream.write(bytes, off + writeToHeaderLen, writeToTargetLen);
        }

        // Advances by the whole len, covering both the header part and the target part.
        mPosition += totalWriteLen;
    }

    @Override
    public void write(int i) throws IOException {
        if (!mInited) {
            init();
            mInited = true;
        }

        // Applies the same split rule one byte at a time; an int above 255 is narrowed to a byte
        // by both branches.
        if (mPosition < mJpgFileLength) {
            mHeaderTempFileOutputStream.write(i);
        } else {
            if (mFullEncrypt) {
                byte encryptedByte = mByteEncryptDecryptOperator.encrypt((byte) i, mPosition);
                i = encryptedByte;
            }

            mTargetFileOutputStream.write(i);
        }

        mPosition++;
    }

    /**
     * 把要保存的文件，根据jpgHeaderLength, 分成header,random,jpgTail
     *
     * @param targetFile file to split
     * @throws IOException if the file cannot be split
     */
    private static void splitEncryptedFile(File targetFile, FileTailReader fileTailReader, FileTailOperatorV1 fileTailOperator) throws IOException {

        // Turns a finished target back into resumable pieces: the header region is decrypted into
        // the header temp, everything after it is copied unchanged into the tail temp, and the
        // target is truncated to tailInfo.fileLength.
        File tailTempFile = getTailTempFile(targetFile);
        File headerTempFile = getHeaderTempFile(targetFile);

        BaseTailInfo baseTailInfo = fileTailReader.getTailInfo(targetFile, true);
        // A target with no tail is accepted only when both temps already exist, which is the state
        // a previous split leaves behind.
        if (baseTailInfo == null) {
            if (tailTempFile.exists() && headerTempFile.exists()) {
                gDebug.d("already split, pass");
                return;
            }

            throw new IOException(targetFile + " has no encrypt file");
        }

        if (!(baseTailInfo instanceof TailInfoV1)) {
            throw new IOException("Don't support splitEncryptedFile for not v1");
        }
        TailInfoV1 tailInfo = (TailInfoV1) baseTailInfo;

        long headerPosition = fileTailOperator.getHeaderStartPosition(tailInfo);
        long headerLength = fileTailOperator.getHeaderLength(tailInfo);

        // 如果HeaderTempFile存在， 删除
        if (headerTempFile.exists()) {
            if (!headerTempFile.delete()) {
                throw new IOException("Failed to delete the file: " + headerTempFile);
            }
        }

        // 对文件进行切块
        InputStream streamForHeader = null;
        OutputStream streamForTempHeaderFile = null;
        try {
            streamForHeader = new FilePartialInputStream(targetFile, headerPosition, headerLength);
            streamForTempHeaderFile = new FileOutputStream(headerTempFile);
            // The header is decrypted with the key stored in the tail, so the header temp holds
            // the plain bytes that appendTail later receives again.
            StreamSecurity.decrypt(streamForHeader, streamForTempHeaderFile, new StreamSecurity.ByteArrayByteEncryptDecryptOperator(tailInfo.byteKey));

        } finally {
            IOUtils.closeQuietly(streamForHeader);
            IOUtils.closeQuietly(streamForTempHeaderFile);
        }

        // 一定要Header写完以及关闭

        long encryptTailPosition = headerPosition + headerLength; // encryptTailLength是没有加密的
        // Everything from the end of the header region to the end of the file is copied raw; for
        // example, header start 500 and length 100 means copying from byte 600 to the end.
        InputStream streamForEncryptTail = null;
        OutputStream streamForEncryptTempTailFile = null;
        try {
            streamForEncryptTail = new FilePartialInputStream(targetFile, encryptTailPosition, targetFile.length() - encryptTailPosition);
            streamForEncryptTempTailFile = new FileOutputStream(tailTempFile);
            FileUtils.write(streamForEncryptTail, streamForEncryptTempTailFile);
        } finally {
            IOUtils.closeQuietly(streamForEncryptTail);
            IOUtils.closeQuietly(streamForEncryptTempTailFile);
        }

        // 设置文件大小
        ThinkRandomAccessFile targetRaf = null;
        try {
            // Truncation comes last, after both temps are fully written and closed, because
            // cutting the file earlier would destroy the bytes still being copied.
            targetRaf = ThinkRandomAccessFile.create(targetFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
            targetRaf.setLength(tailInfo.fileLength);
        } finally {
            IOUtils.closeQuietly(targetRaf);
        }
    }

    // 从tail temp文件加载之前的加密参数
    private void refreshParameterFromTail() throws IOException {
        // Resuming requires the old fullEncrypt and jpgFileLength, because the stored bytes were
        // split and encrypted using them; any mismatch is rejected instead of mixing two layouts
        // in one file.
        if (!mTailTempFile.exists()) {
            throw new IOException("No tail temp file");
        }

        // read from temp file
        TailInfoV1 tailInfo = mFileTailOperator.getTailInfoFromTailTempFile(mTailTempFile);
        // 如果使用的参数和加密过程中的参数不同，append就没法追加了，这种情况不允许
        if (tailInfo.fullEncrypt != mFullEncrypt) {
            throw new IllegalStateException("Try to append the new parameter is not equal with old parameter. Old fullEncrypt: " + tailInfo.fullEncrypt + ", new fullEncrypt: " + mFullEncrypt);
        }

        if (tailInfo.jpgFileLength != mJpgFileLength) {
            throw new IllegalStateException("Try to append the new parameter is not equal with old parameter. Old jpgFileLength: " + tailInfo.jpgFileLength + ", new jpgFileLength: " + mJpgFileLength);
        }

        // The previous key overrides any caller key, so bytes appended now decrypt with the same
        // key as the earlier ones.
        mByteKey = tailInfo.byteKey;
    }

    private static void deleteAll(File targetFile) throws IOException {
        // Missing files are skipped; the first delete that fails stops the method with an
        // IOException, leaving any later files in place.
        if (targetFile.exists() && !targetFile.delete()) {
            throw new IOException("Failed to delete the target file: " + targetFile);
        }

        File targetHeaderTempFile = LocalEncryptOutputStream.getHeaderTempFile(targetFile);
        if (targetHeaderTempFile.exists() && !targetHeaderTempFile.delete()) {
            throw new IOException("Failed to delete the header temp file: " + targetHeaderTempFile);
        }

        File targetTailTempFile = LocalEncryptOutputStream.getTailTempFile(targetFile);
        if (targetTailTempFile.exists() && !targetTailTempFile.delete()) {
            throw new IOException("Failed to delete the tail temp file: " + targetTailTempFile);
        }
    }

    private static boolean isAbnormal(File targetFile, long jpgFileLength, FileTailReader fileTailReader) throws IOException {
        // Reports any state that cannot be resumed: a target shorter than the jpg, an empty temp,
        // only one of the two temps, an unreadable tail temp, or a target with no temps and no
        // tail. Having no files at all counts as normal, as does having both temps without a
        // target.
        if (targetFile.exists()) {
            if (targetFile.length() < jpgFileLength) {
                gDebug.d(targetFile + " doesn't exist or file length is less than jpgFileLength, abnormal");
                return true;
            }
        }

        File targetHeaderTempFile = LocalEncryptOutputStream.getHeaderTempFile(targetFile);
        if (targetHeaderTempFile.exists()) {
            if (targetHeaderTempFile.length() <= 0) {
                gDebug.d(targetHeaderTempFile + " file length is 0, abnormal");
                return true;
            }
        }

        File targetTailTempFile = LocalEncryptOutputStream.getTailTempFile(targetFile);
        if (targetTailTempFile.exists()) {
            if (targetTailTempFile.length() <= 0) {
                gDebug.d(targetTailTempFile + " file length is 0, abnormal");
                return true;
            }
        }

        if (targetHeaderTempFile.exists() && !targetTailTempFile.exists()) {
            gDebug.d("Header temp file exist but tail temp file doesn't exist, abnormal.");
            return true;
        }

        if (!targetHeaderTempFile.exists() && targetTailTempFile.exists()) {
            gDebug.d("tail temp file exist but header temp file doesn't exist, delete all.");
            return true;
        }

        if (targetTailTempFile.exists()) {
            BaseTailInfo tailInfo = fileTailReader.getTailInfo(targetTailTempFile, false);
            if (tailInfo == null) {
                gDebug.d(targetTailTempFile + " is abnormal");
                return true;
            }
        } else if (targetFile.exists()) {
            // targetTailTempFile doesn't exists, targetHeaderTempFile doesn't exists
            // targetFile has tail or not (only 2 states)
            // if exists, means all the file has been saved
            // if not exists, means no bytes saved
            // if both has not tail, means abnormal
            // targetFile 不存在，说明是全新的
            BaseTailInfo tailInfo = fileTailReader.getTailInfo(targetFile, false);
            if (tailInfo == null) {
                gDebug.d("Doesn't has tail temp file and target file has no tail, abnormal");
                return true;
            }
        }

        return false;
    }

    /**
     * Steps run in order: cleanup of a broken state, then split or delete, then the resume
     * position, then the jpg copy, then opening the streams, then the key and tail temp.
     */
    private void init() throws IOException {
        mHeaderTempFile = getHeaderTempFile(mTargetFile);
        mTailTempFile = getTailTempFile(mTargetFile);

        if (isAbnormal(mTargetFile, mJpgFileLength, mFileTailReader)) {
            gDebug.d("Encrypt file is abnormal, delete all files");
            LocalEncryptOutputStream.deleteAll(mTargetFile);
        }

        if (mTargetFile.exists()) {
            // An existing target is split for appending; if both temps are already present and the
            // target has no tail, the split returns early.
            if (mAppend) {
                // 存在header tail temp文件的话，这几个文件是不合法的文件
                // header.temp有的话，tailTemp一定有，也就是说temp文件出现异常，不满足上述条件，就要全部删除
                LocalEncryptOutputStream.splitEncryptedFile(mTargetFile, mFileTailReader, mFileTailOperator);
            } else {
                LocalEncryptOutputStream.deleteAll(mTargetFile);
            }
        }

        if (mAppend) {
            // This runs after the split because getOutputSize() reads the temps the split creates;
            // without append, mPosition stays 0.
            mPosition = LocalEncryptOutputStream.getOutputSize(mFileTailReader, mTargetFile.getAbsolutePath(), mJpgFileLength);
        }

        // A fresh target first receives the whole jpg, so appended bytes start right after it.
        if (!mTargetFile.exists()) {
            InputStream jpgInputStream = null;
            OutputStream targetFos = null;

            try {
                jpgInputStream = mJpgFileInput.getInputStream();
                targetFos = new FileOutputStream(mTargetFile);
                FileUtils.write(jpgInputStream, targetFos);
            } finally {
                IOUtils.closeQuietly(jpgInputStream);
                IOUtils.closeQuietly(targetFos);
            }
        }

        mTargetFileOutputStream = new FileOutputStream(mTargetFile, true);

        if (!mAppend) {
            // Covers a header temp that exists without a target, which the earlier deletes did not
            // reach.
            if (mHeaderTempFile.exists() && !mHeaderTempFile.delete()) {
                throw new IOException("Failed to delete the header temp file: " + mHeaderTempFile);
            }
        }

        mHeaderTempFileOutputStream = new FileOutputStream(mHeaderTempFile, true);

        if (mTailTempFile.exists()) { // 如果tail temp存在，继续用之前的tail temp文件信息
            // The tail temp is consumed here (parameters checked and key taken) and then deleted,
            // so the check below writes a new one with size 0.
            refreshParameterFromTail();

            if (!mTailTempFile.delete()) {
                throw new IOException("Failed to delete the header temp file: " + mHeaderTempFile);
            }
        }

        // Key priority is the tail temp's key, then the caller's key, then a new random key.
        if (mByteKey == null) {
            mByteKey = mFileTailOperator.generateRandomKey();
        }
        mByteEncryptDecryptOperator = new StreamSecurity.ByteArrayByteEncryptDecryptOperator(mByteKey);

        if (!mTailTempFile.exists()) {
            // Records the key and parameters before any data is written, so an interrupted session
            // can resume with the same key; a fileLength of 0 tells getOutputSize() to derive the
            // size from file lengths.
            mFileTailOperator.generateTailInfoTempFile(mTailTempFile, mMetaData, mByteKey, mFullEncrypt, mJpgFileLength, 0); // 初始化一个0文件长度的信息
        }
    }

    public static long getOutputSize(FileTailReader fileTailReader, String targetFilePath, long jpgFileLength) throws IOException {

        // Returns how many logical bytes are already stored, so a caller can resume from there; a
        // missing target or an abnormal state yields 0.
        File targetFile = new File(targetFilePath);
        if (!targetFile.exists()) {
            return 0;
        }

        if (isAbnormal(targetFile, jpgFileLength, fileTailReader)) {
            gDebug.d("Files are in abnormal state, return 0 as output size");
            return 0;
        }

        // targetTailTempFile,targetHeaderTempFile 存在，说明是有新的文件内容添加的，合并两个文件得到正确的FileSize
        // 必须要存在这两个文件，才能有正确可用大小，targetTailTempFile只存储tail信息，不存储实际文件
        File targetHeaderTempFile = getHeaderTempFile(targetFile);
        if (targetHeaderTempFile.exists()) {
            File targetTailTempFile = getTailTempFile(targetFile);
            BaseTailInfo tailInfo = fileTailReader.getTailInfo(targetTailTempFile, false);
            if (tailInfo == null) {
                return 0;
            }

            if (!(tailInfo instanceof TailInfoV1)) {
                throw new IOException("Not support getOutputSize for not v1");
            }

            TailInfoV1 tailInfoV1 = (TailInfoV1) tailInfo;
            long fileLen = tailInfoV1.fileLength;
            // tail temp文件中没有文件长度时，根据temp文件计算
            if (fileLen == 0) {
                // The header temp holds the first part and the target holds the jpg plus the body;
                // for example, a 100-byte header temp, a 1000-byte target and an 800-byte jpg give
                // 100 + 1000 - 800 = 300.
                return targetHeaderTempFile.length() + targetFile.length() - jpgFileLength;
            } else {
                gDebug.d("Has file length in tailTempFile, return the length ");
                // A nonzero fileLength is written into the tail temp by postEncrypt() just before
                // appendTail, so an interrupted finish still reports the full size.
                return fileLen;
            }
        }

        // With no temps, the target is a finished file and its tail records the size.
        BaseTailInfo tailInfo = fileTailReader.getTailInfo(targetFile, false);
        if (tailInfo == null) {
            gDebug.e("Cannot get tail info from target file, return 0 as output size");
            return 0;
        }

        if (!(tailInfo instanceof TailInfoV1)) {
            throw new IOException("Not support getOutputSize for not v1");
        }
        return tailInfo.fileLength;
    }

    /**
     * 删除目标文件以及加密用的header temp和temp tail文件
     */
    public static void reset(String targetFilePath) throws IOException {
        // Unlike deleteAll(), each file must exist, because a failed delete, including one for a
        // missing file, throws and stops before the later files are removed.
        File targetFile = new File(targetFilePath);
        if (!targetFile.delete()) {
            throw new IOException("Failed to delete the file: " + targetFile);
        }

        File headerTempFile = getHeaderTempFile(targetFile);
        if (!headerTempFile.delete()) {
            throw new IOException("Failed to delete the file: " + headerTempFile);
        }

        File tailTempFile = getTailTempFile(targetFile);
        if (!tailTempFile.delete()) {
            throw new IOException("Failed to delete the file: " + tailTempFile);
        }
    }

    private void postEncrypt() throws IOException {
        // These fields are still null when close() runs without init() or the not-inited branch
        // having set them.
        if (mTailTempFile == null) {
            mTailTempFile = getTailTempFile(mTargetFile);
        }

        if (mHeaderTempFile == null) {
            mHeaderTempFile = getHeaderTempFile(mTargetFile);
        }

        if (mTailTempFile.exists()) {
            if (!mTailTempFile.delete()) {
                throw new IOException("Cannot delete " + mTailTempFile);
            }
        }

        // The tail temp is rewritten with the final mPosition before appendTail, so an
        // interruption during appendTail leaves a tail temp that records the finished size.
        mFileTailOperator.generateTailInfoTempFile(mTailTempFile, mMetaData, mByteKey, mFullEncrypt, mJpgFileLength, mPosition);

        // The tail operator receives the header temp together with the key, flags and size, and
        // adds the tail to the target.
        mFileTailOperator.appendTail(mTargetFile, mHeaderTempFile, mMetaData, mByteKey, mFullEncrypt, mJpgFileLength, mPosition);

        // Once both temps are removed, only the target with its tail remains, which isAbnormal()
        // and getOutputSize() treat as a complete file.
        if (mHeaderTempFile.exists()) {
            mHeaderTempFile.delete();
        }
        if (mTailTempFile.exists()) {
            mTailTempFile.delete();
        }
    }

    private void closeOutputStreams() {
        // The references are cleared after closing, so a second close() calls closeQuietly on null
        // instead of on already-closed streams.
        IOUtils.closeQuietly(mTargetFileOutputStream);
        IOUtils.closeQuietly(mHeaderTempFileOutputStream);

        // 关掉后重置stream引用
        mTargetFileOutputStream = null;
        mHeaderTempFileOutputStream = null;
    }

    /**
     * close this LocalEncryptOutputStream and release any system resources associated with the stream.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        // 有header temp文件，说明有新文件内容加入，需要进行编码，并且加入尾部
        // 如果没有，就不作任何处理
        try {
            // With no header temp, nothing was written in this or an unfinished session, so
            // close() only releases the streams.
            if (LocalEncryptOutputStream.getHeaderTempFile(mTargetFile).exists()) {

                // Every initialized stream has a header temp, so written data is always finished here.
                // Without a write, a header temp left by an earlier session is finished using the size
                // and key read from disk.
                if (!mInited) {
                    gDebug.d("Init not called, maybe all bytes has been saved");

                    mHeaderTempFile = getHeaderTempFile(mTargetFile);
                    mTailTempFile = getTailTempFile(mTargetFile);

                    mPosition = LocalEncryptOutputStream.getOutputSize(mFileTailReader, mTargetFile.getAbsolutePath(), mJpgFileLength);
                    if (mTailTempFile.exists()) {
                        refreshParameterFromTail();
                    } else {
                        mByteKey = mFileTailOperator.generateRandomKey();
                    }
                }

                postEncrypt();
            }
        } finally {
            // Runs in finally, so file handles are released even when postEncrypt() throws.
            closeOutputStreams();
        }
    }

    private static File getHeaderTempFile(File targetFile) {
        // The temp paths are derived only from the target path, so every method that receives the
        // same target finds the same temps.
        return new File(targetFile.getParentFile(), targetFile.getName() + HEADER_TEMP_FILE_EXTENSION);
    }

    private static File getTailTempFile(File targetFile) {
        return new File(targetFile.getParentFile(), targetFile.getName() + TAIL_TEMP_FILE_EXTENSION);
    }
}
