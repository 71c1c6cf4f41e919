package com.welvelix.common.security.local;

import java.io.IOException;
import java.io.InputStream;

/**
 * The cover picture written over the start of a partly encrypted file, so that the file shows as
 * that picture. The original start of the file is kept, encrypted, in the tail.
 */
public interface JpgFileInput {

    /**
     * Length of the picture in bytes.
     */
    long getLength() throws IOException;

    /**
     * A new stream over the picture's bytes on each call; the caller closes it.
     */
    InputStream getInputStream() throws IOException;
}
