/*
 * Exercises FileSecurity round trips in Robolectric's app files folder, using a fixed tail key and
 * a JpgFileInput that serves a short cover picture from memory. The first test encrypts a file
 * both partly and fully. It reads the tail back with a separate FileTailReader, replaces the
 * metadata, reads through a decrypting stream and then decrypts in place. The second test writes
 * through the encrypting output stream one byte at a time, then reads the result back whole and
 * after a skip. Both compare against the same 300-byte pattern.
 */
package com.welvelix.common.security.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import com.welvelix.common.security.local.model.TailInfoV1;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileSecurityTest {

    /**
     * The FileTailReader in the first test is built from this same key, so it reads the tail that
     * fileSecurity wrote with it.
     */
    private static final String TAIL_KEY = "tail key of the test";

    /** The cover picture written over the start of a partly encrypted file. */
    private static final byte[] COVER = "JPG cover picture".getBytes();

    /**
     * One instance serves both tests. Its cover input returns a fresh stream over COVER on each
     * call, so the cover can be read any number of times.
     */
    private final FileSecurity fileSecurity = new FileSecurity(new JpgFileInput() {
        @Override
        public long getLength() {
            // The reported length must match what the stream yields, and the first test checks it
            // back as tail.jpgFileLength.
            return COVER.length;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(COVER);
        }
    }, TAIL_KEY);

    @Test
    public void theTailIsReadBackAfterItIsWrittenAndTheFileComesBackWhole() throws Exception {
        // i * 7 cast to a byte wraps modulo 256: for i = 40 the product is 280, stored as 24. The
        // pattern therefore spreads over many byte values instead of repeating a short run.
        byte[] original = new byte[300];
        for (int i = 0; i < original.length; i++) {
            original[i] = (byte) (i * 7);
        }
        File dir = ApplicationProvider.getApplicationContext().getFilesDir();
        // Each mode writes its own file, photo_false.jpg and then photo_true.jpg, so the second
        // pass never starts from the first pass's output.
        for (boolean fullEncrypt : new boolean[]{false, true}) {
            File file = new File(dir, "photo_" + fullEncrypt + ".jpg");
            Files.write(file.toPath(), original);

            fileSecurity.encrypt(file, new JSONObject().put("name", "photo.jpg"), fullEncrypt);

            assertTrue(fileSecurity.isEncrypted(file));
            // Only the partial mode is expected to leave the cover picture at the start of the
            // file; the fully encrypted file's first bytes are not checked.
            if (!fullEncrypt) {
                assertArrayEquals(COVER, Arrays.copyOf(Files.readAllBytes(file.toPath()), COVER.length));
            }
            // The cast to TailInfoV1 fails the test if the reader returns any other tail model.
            TailInfoV1 tail = (TailInfoV1) new FileTailReader(TAIL_KEY).getTailInfo(file, true);
            assertEquals(fullEncrypt, tail.fullEncrypt);
            // fileLength holds the plain length, 300, not the size of the encrypted file on disk,
            // and getActualLength must report the same 300.
            assertEquals(original.length, tail.fileLength);
            assertEquals(COVER.length, tail.jpgFileLength);
            assertEquals("photo.jpg", tail.metaData.getString("name"));
            assertEquals(original.length, fileSecurity.getActualLength(file));

            // The metadata is replaced after encryption, so the read-back below and the later
            // decrypt must both see the new name, not the one given to encrypt.
            fileSecurity.updateMetaData(file, new JSONObject().put("name", "renamed.jpg"));
            assertEquals("renamed.jpg", fileSecurity.getMetaData(file).getString("name"));
            try (InputStream in = fileSecurity.getDecryptInputStream(file)) {
                assertArrayEquals(original, in.readAllBytes());
            }

            // decrypt returns the metadata the file held and leaves exactly the plain 300 bytes in
            // place.
            assertEquals("renamed.jpg", fileSecurity.decrypt(file).getString("name"));
            assertFalse(fileSecurity.isEncrypted(file));
            assertArrayEquals(original, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void aStreamWrittenByteByByteReadsBackWholeAndAfterASkip() throws Exception {
        byte[] original = new byte[300];
        for (int i = 0; i < original.length; i++) {
            original[i] = (byte) (i * 7);
        }
        File file = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "stream.jpg");
        // Nothing is written to the file beforehand; the stream alone creates its content, with
        // null metadata and both flags false.
        try (OutputStream out = fileSecurity.getEncryptOutputStream(file.getAbsolutePath(), null, false, false)) {
            for (byte b : original) {
                // One byte per write call makes the stream build its output across 300 separate
                // calls.
                out.write(b);
            }
        }
        try (InputStream in = fileSecurity.getDecryptInputStream(file)) {
            assertArrayEquals(original, in.readAllBytes());
        }
        // A second, fresh stream checks that skip(5) reports all 5 bytes skipped and that reading
        // then resumes at original[5].
        try (InputStream in = fileSecurity.getDecryptInputStream(file)) {
            assertEquals(5, in.skip(5));
            assertArrayEquals(Arrays.copyOfRange(original, 5, original.length), in.readAllBytes());
        }
    }
}
