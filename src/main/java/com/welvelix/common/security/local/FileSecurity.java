/*
 * Encrypts and decrypts files in place, and opens decrypting streams and media sources over them.
 * Each operation is driven by a tail on the encrypted file that FileTailReader parses into
 * TailInfoV0 or TailInfoV1. Partial encryption appends a tail holding the original length, then
 * overwrites the start of the file with the bytes of mJpgFileInput. Full encryption streams the
 * file through LocalEncryptOutputStream into a temp file that replaces it. Before a partial
 * encryption, an encrypting manifest records the original length so that cleanUp can truncate a
 * half-written tail, and each encrypt runs that cleanup first.
 */
package com.welvelix.common.security.local;

import android.media.MediaDataSource;
import android.text.TextUtils;

import com.welvelix.common.ThLog;
import com.welvelix.common.security.StreamSecurity;
import com.welvelix.common.security.local.exception.AlreadyEncryptException;
import com.welvelix.common.security.local.exception.NotEncryptException;
import com.welvelix.common.security.local.model.BaseTailInfo;
import com.welvelix.common.security.local.model.TailInfoV0;
import com.welvelix.common.security.local.model.TailInfoV1;
import com.welvelix.common.util.FileUtils;
import com.welvelix.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装文件系统加/解密的逻辑
 */
public class FileSecurity {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("210603010C0215121D061026"));

    /**
     * Suffixes appended to the target's own name in the same directory; getTempFileExtensions
     * lists them together with LocalEncryptOutputStream's own suffixes.
     */
    private static final String HEAD_TEMP_FILE_EXTENSION = ".fe_header_tempfile";
    private static final String TEMP_FILE_EXTENSION = ".fe_tempfile";
    private static final String ENCRYPTING_MANIFEST_EXTENSION = ".encrypting_manifest";
    /**
     * Keys of the JSON manifest written by generateEncryptingManifestFile; cleanUp reads back only
     * the length.
     */
    private static final String MANIFEST_KEY_FILE_LENGTH = "file_length";
    private static final String MANIFEST_KEY_META_DATA = "meta_data";


    /**
     * Supplies the bytes written over the file start in partial mode; its length also decides
     * whether a file is long enough for that mode.
     */
    private JpgFileInput mJpgFileInput;
    private FileTailReader mFileTailReader;
    private FileTailOperatorV1 mFileTailOperatorV1;


    // 不为空时使用该密钥，否则每次加密时随机生成密钥
    private byte[] mFixedByteKey = null;

    /**
     * The same tail key configures both the tail reader and the V1 tail writer, so tails written
     * here can be read back.
     */
    public FileSecurity(JpgFileInput jpgFileInput, String tailDataEncryptKey) {
        mJpgFileInput = jpgFileInput;
        mFileTailReader = new FileTailReader(tailDataEncryptKey);
        mFileTailOperatorV1 = new FileTailOperatorV1(tailDataEncryptKey);
    }

    /**
     * A non-null key replaces random key generation for later encrypt calls and for output streams
     * created after this call.
     */
    void setByteKey(byte[] key) {
        mFixedByteKey = key;
    }

    /**
     * Missing, empty and already-tailed files are rejected before anything on disk changes.
     */
    public void encrypt(File innerFile, JSONObject customMetaData, boolean fullEncrypt) throws IOException {
        if (!innerFile.exists()) {
            throw new FileNotFoundException(innerFile + " doesn't exist");
        } else if (innerFile.length() <= 0) {
            throw new IOException("Empty file encryption is not supported.");
        } else if (isEncrypted(innerFile)) {
            throw new AlreadyEncryptException(innerFile.getAbsolutePath());
        }
        // If a manifest is left from an interrupted partial encryption, this truncates the file
        // back to the recorded length and removes stale helper files.
        cleanUp(innerFile);

        byte[] key = (mFixedByteKey != null) ? mFixedByteKey : mFileTailOperatorV1.generateRandomKey();

        long headerLength = mJpgFileInput.getLength();
        long originFileLength = innerFile.length();
        gDebug.d("The original file length: " + originFileLength);

        // Partial mode needs the file to be at least as long as the header it overwrites; e.g.
        // with a 1000-byte header, a 600-byte file takes the full-encrypt branch even when
        // fullEncrypt is false.
        if (!fullEncrypt && originFileLength >= headerLength) {
            try {
                // The manifest must exist before the tail is appended so a failure in either later
                // step can be rolled back.
                generateEncryptingManifestFile(innerFile, innerFile.length(), customMetaData);
                // 先追加Tail再改写头部；manifest文件记录加密前的文件长度，失败时据此截掉Tail回滚
                mFileTailOperatorV1.appendTail(innerFile, innerFile, customMetaData, key, false, headerLength, originFileLength);

                InputStream inputStream = null;
                FilePartialOutputStream partialOutputStream = null;
                try {
                    inputStream = mJpgFileInput.getInputStream();
                    partialOutputStream = new FilePartialOutputStream(innerFile, 0);
                    // Overwrites the first bytes in place without truncating, so the appended tail
                    // stays at the end.
                    FileUtils.write(inputStream, partialOutputStream);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                    IOUtils.closeQuietly(partialOutputStream);
                }

                // Deleting the manifest marks partial encryption as finished; only a leftover
                // manifest makes cleanUp truncate.
                getEncryptingManifestFile(innerFile).delete();
            } catch (Exception e) {
                // Rollback truncates to the manifest length and deletes the manifest and temp
                // files; the original exception is then rethrown.
                encryptingRollback(innerFile);
                throw e;
            }

        } else {
            File tempFile = getTempFile(innerFile);
            // A leftover temp file from an earlier run is removed so nothing stale ends up in the
            // output.
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    throw new IOException("Cannot delete temp file: " + tempFile);
                }
            }

            OutputStream encryptOutputStream = null;
            InputStream fileInputStream = null;
            try {
                // append is false, so the stream writes a new encrypted file rather than
                // continuing an existing one.
                encryptOutputStream = getEncryptOutputStream(tempFile.getAbsolutePath(), customMetaData, fullEncrypt, false);
                fileInputStream = new FileInputStream(innerFile);
                FileUtils.write(fileInputStream, encryptOutputStream);
            } finally {
                IOUtils.closeQuietly(encryptOutputStream);
                IOUtils.closeQuietly(fileInputStream);
            }

            // The original is deleted only after the encrypted copy is complete; if the delete or
            // the rename fails, the encrypted temp file is left in place and an IOException is
            // thrown.
            if (!innerFile.delete()) {
                throw new IOException("Cannot delete original file: " + innerFile);
            }

            if (!FileUtils.renameTo(tempFile, innerFile)) {
                throw new IOException("Cannot rename from temp file to encrypted file: " + tempFile);
            }
        }


        gDebug.d("The file length after encrypt: " + innerFile.length());
    }

    public OutputStream getEncryptOutputStream(String targetFilePath, JSONObject metaData, boolean fullEncrypt, boolean append) throws IOException {
        return new LocalEncryptOutputStream(targetFilePath, metaData,
                fullEncrypt, append,
                mJpgFileInput, mFixedByteKey, mFileTailOperatorV1, mFileTailReader);
    }

    /**
     * Computed by LocalEncryptOutputStream from the target's tail and the header length.
     */
    public long getEncryptOutputStreamWrittenSize(String targetFilePath) throws IOException {
        return LocalEncryptOutputStream.getOutputSize(mFileTailReader, targetFilePath, mJpgFileInput.getLength());
    }

    public void resetEncryptOutputStream(String targetFilePath) throws IOException {
        LocalEncryptOutputStream.reset(targetFilePath);
    }

    /**
     * Returns the original length recorded in the tail.
     */
    public long getEncryptFileActualSize(File encryptedFile) throws IOException {
        BaseTailInfo baseTailData = mFileTailReader.getTailInfo(encryptedFile, false);
        return baseTailData.fileLength;
    }

    /**
     * Decrypts in place and returns the tail's metadata; V0 files are refused here, though
     * getDecryptInputStream can still read them.
     */
    public JSONObject decrypt(File encryptFile) throws IOException {
        if (!encryptFile.exists()) {
            throw new FileNotFoundException(encryptFile + " doesn't exist");
        } else {
            ThinkRandomAccessFile raf = null;
            try {
                raf = ThinkRandomAccessFile.create(encryptFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE); // 确保后面设置长度成功
                BaseTailInfo baseTailData = mFileTailReader.getTailInfo(raf, true);
                if (baseTailData == null) {
                    throw new NotEncryptException(encryptFile.getAbsolutePath());
                } else if (baseTailData instanceof TailInfoV0) {
                    throw new IOException("Don't support decrypt file for v0");
                }

                TailInfoV1 tailInfoV1 = (TailInfoV1) baseTailData;
                if (!tailInfoV1.fullEncrypt) {
                    // Partial mode: the encrypted copy of the original header lies where the tail
                    // says, and it is decoded straight onto offset 0; setLength then cuts the file
                    // to the original length, dropping everything after the original content.
                    long headerStartPosition = mFileTailOperatorV1.getHeaderStartPosition(tailInfoV1);
                    long headerLength = mFileTailOperatorV1.getHeaderLength(tailInfoV1);

                    InputStream inputStream = null;
                    FilePartialOutputStream partialOutputStream = null;

                    try {
                        inputStream = new FilePartialInputStream(encryptFile, headerStartPosition, headerLength);
                        partialOutputStream = new FilePartialOutputStream(encryptFile, 0);
                        // The per-file key stored in the tail is used here, not the tail key.
                        StreamSecurity.decrypt(inputStream, partialOutputStream, new StreamSecurity.ByteArrayByteEncryptDecryptOperator(tailInfoV1.byteKey));
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(partialOutputStream);
                    }
                    raf.setLength(tailInfoV1.fileLength);
                } else {
                    // Full mode decodes the whole file through LocalDecryptInputStreamV1 into a
                    // temp file, which then replaces the encrypted file.
                    File tempFile = getTempFile(encryptFile);
                    if (tempFile.exists()) {
                        if (!tempFile.delete()) {
                            throw new IOException("Cannot delete temp file: " + tempFile);
                        }
                    }

                    // get decrypt inputStream
                    InputStream decryptInputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        decryptInputStream = new LocalDecryptInputStreamV1(encryptFile, mFileTailReader, mFileTailOperatorV1, tailInfoV1);
                        fileOutputStream = new FileOutputStream(tempFile);
                        FileUtils.write(decryptInputStream, fileOutputStream);
                    } finally {
                        IOUtils.closeQuietly(decryptInputStream);
                        IOUtils.closeQuietly(fileOutputStream);
                    }

                    if (!encryptFile.delete()) {
                        throw new IOException("Cannot delete encrypt file: " + encryptFile);
                    }

                    if (!FileUtils.renameTo(tempFile, encryptFile)) {
                        throw new IOException("Cannot rename from temp file to encrypted file: " + encryptFile);
                    }
                }

                JSONObject metaData = baseTailData.metaData;
                // The metadata is taken before cleanup; deleteTempFile removes any manifest and
                // temp files belonging to this name.
                deleteTempFile(encryptFile);

                return metaData;
            } finally {
                IOUtils.closeQuietly(raf);
            }
        }
    }

    /**
     * Only V1 tails can be rewritten; a missing tail raises NotEncryptException and a V0 tail
     * raises IOException.
     */
    public void updateMetaData(File encryptedFile, JSONObject metaData) throws IOException {
        if (!encryptedFile.exists()) {
            throw new FileNotFoundException(encryptedFile + " doesn't exist");
        } else {
            BaseTailInfo baseTailData = mFileTailReader.getTailInfo(encryptedFile, false);
            if (baseTailData == null) {
                throw new NotEncryptException(encryptedFile.getAbsolutePath());
            } else if (baseTailData instanceof TailInfoV0) {
                throw new IOException("Don't support updateMetaData file for v0");
            }

            mFileTailOperatorV1.updateMetaData(encryptedFile, metaData);
        }
    }

    /**
     * Picks the decoding stream by tail version; any other tail type raises an IOException naming
     * its version.
     */
    public InputStream getDecryptInputStream(File encryptFile) throws IOException {
        if (!encryptFile.exists()) {
            throw new FileNotFoundException(encryptFile + " doesn't exist");
        } else {
            BaseTailInfo baseTailData = mFileTailReader.getTailInfo(encryptFile, true);
            if (baseTailData == null) {
                throw new NotEncryptException(encryptFile.getAbsolutePath());
            }

            if (baseTailData instanceof TailInfoV0) {
                return new LocalDecryptInputStreamV0(encryptFile, mFileTailReader, (TailInfoV0) baseTailData);
            }
            if (baseTailData instanceof TailInfoV1) {
                return new LocalDecryptInputStreamV1(encryptFile, mFileTailReader, mFileTailOperatorV1, (TailInfoV1) baseTailData);
            }
            throw new IOException("Not support tail info. Tail Version: " + baseTailData.encryptVersion);
        }
    }

    /**
     * Uses the same version dispatch as getDecryptInputStream, but returns an Android
     * MediaDataSource, which players read by offset.
     */
    public MediaDataSource getLocalDecryptMediaDataSource(File encryptFile) throws IOException {
        if (!encryptFile.exists()) {
            throw new FileNotFoundException(encryptFile + " doesn't exist");
        } else {
            BaseTailInfo baseTailData = mFileTailReader.getTailInfo(encryptFile, true);
            if (baseTailData == null) {
                throw new NotEncryptException(encryptFile.getAbsolutePath());
            }

            if (baseTailData instanceof TailInfoV0) {
                return new LocalDecryptMediaDataSourceV0(encryptFile, mFileTailReader, (TailInfoV0) baseTailData);
            }
            if (baseTailData instanceof TailInfoV1) {
                return new LocalDecryptMediaDataSourceV1(encryptFile, mFileTailReader, mFileTailOperatorV1, (TailInfoV1) baseTailData);
            }
            throw new IOException("Not support tail info. Tail Version: " + baseTailData.encryptVersion);
        }
    }

    public JSONObject getMetaData(File encryptFile) throws IOException {
        if (!encryptFile.exists()) {
            throw new FileNotFoundException(encryptFile + " doesn't exist");
        } else {
            BaseTailInfo baseTailData = mFileTailReader.getTailInfo(encryptFile, true);
            if (baseTailData == null) {
                throw new NotEncryptException(encryptFile.getAbsolutePath());
            } else {
                return baseTailData.metaData;
            }
        }
    }

    public long getActualLength(File encryptFile) throws IOException {
        if (!encryptFile.exists()) {
            throw new FileNotFoundException(encryptFile + " doesn't exist");
        } else {
            BaseTailInfo baseTailData = mFileTailReader.getTailInfo(encryptFile, false);
            if (baseTailData == null) {
                throw new NotEncryptException(encryptFile.getAbsolutePath());
            } else {
                return baseTailData.fileLength;
            }
        }
    }


    /**
     * True when the tail reader finds a tail; encrypt relies on this to refuse encrypting a file
     * twice.
     */
    public boolean isEncrypted(File encryptFile) throws IOException {
        return mFileTailReader.hasTail(encryptFile);
    }

    /**
     * Includes LocalEncryptOutputStream's suffixes so callers can recognise every helper file left
     * beside a target.
     */
    public String[] getTempFileExtensions() {
        return new String[]{TEMP_FILE_EXTENSION, HEAD_TEMP_FILE_EXTENSION, ENCRYPTING_MANIFEST_EXTENSION,
                LocalEncryptOutputStream.HEADER_TEMP_FILE_EXTENSION,
                LocalEncryptOutputStream.TAIL_TEMP_FILE_EXTENSION
        };
    }

    /**
     * Helper files sit beside the target, named by appending a suffix; e.g. a.mp4 gives
     * a.mp4.fe_tempfile.
     */
    private File getTempFile(File encryptFile) {
        return new File(encryptFile.getParentFile(), encryptFile.getName() + TEMP_FILE_EXTENSION);
    }

    private File getHeaderTempFile(File encryptFile) {
        return new File(encryptFile.getParentFile(), encryptFile.getName() + HEAD_TEMP_FILE_EXTENSION);
    }

    private void encryptingRollback(File encryptFile) throws IOException {
        cleanUp(encryptFile);
    }


    private File getEncryptingManifestFile(File encryptFile) {
        return new File(encryptFile.getParentFile(), encryptFile.getName() + ENCRYPTING_MANIFEST_EXTENSION);
    }

    /**
     * The manifest JSON holds the pre-encryption length and, when given, the metadata.
     */
    private void generateEncryptingManifestFile(File encryptFile, long fileLength, JSONObject metaData) throws IOException {
        File encryptingManifestFile = getEncryptingManifestFile(encryptFile);
        JSONObject encryptManifest = new JSONObject();

        try {
            encryptManifest.put(MANIFEST_KEY_FILE_LENGTH, fileLength);
            if (metaData != null) {
                encryptManifest.put(MANIFEST_KEY_META_DATA, metaData);
            }
        } catch (JSONException e) {
            throw new IOException("JSON ERROR.", e);
        }
        FileUtils.saveToFile(encryptManifest.toString(), encryptingManifestFile);
    }


    /**
     * With no manifest there was no interrupted partial encryption, so nothing is truncated or
     * deleted. Otherwise the file is cut back only if it grew: e.g. a recorded length of 5000 with
     * a current length of 5300 removes 300 bytes, while 5000 or less is left alone. An empty
     * manifest skips truncation but still deletes the helper files.
     */
    private void cleanUp(File encryptFile) throws IOException {
        File encryptingManifestFile = getEncryptingManifestFile(encryptFile);
        if (!encryptingManifestFile.exists()) {
            return;
        }
        try {
            String encryptManifestStr = FileUtils.readToStr(encryptingManifestFile);
            if (!TextUtils.isEmpty(encryptManifestStr)) {
                JSONObject encryptManifest = new JSONObject(encryptManifestStr);
                // getLong throws JSONException when the key is missing or not a number, and that
                // is rethrown as IOException.
                long fileLength = encryptManifest.getLong(MANIFEST_KEY_FILE_LENGTH);
                if (encryptFile.length() > fileLength) {
                    RandomAccessFile accessFile = null;
                    try {
                        accessFile = new RandomAccessFile(encryptFile, FileUtils.RANDOM_ACCESS_FILE_WRITE_MODE);
                        accessFile.setLength(fileLength);
                    } finally {
                        IOUtils.closeQuietly(accessFile);
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("JSON ERROR.", e);
        }
        deleteTempFile(encryptFile);
    }

    /**
     * Delete results are ignored, so a helper file that cannot be removed stays without any error.
     */
    private void deleteTempFile(File encryptFile) {
        File encryptingManifestFile = getEncryptingManifestFile(encryptFile);
        if (encryptingManifestFile.exists()) {
            encryptingManifestFile.delete();
        }

        File tempFile = getTempFile(encryptFile);
        if (tempFile.exists()) {
            tempFile.delete();
        }

        File headerTempFile = getHeaderTempFile(encryptFile);
        if (headerTempFile.exists()) {
            headerTempFile.delete();
        }
    }
}
