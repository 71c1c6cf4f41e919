package com.welvelix.common.security.local;

import java.io.IOException;

/**
 * A stream that can move its read position.
 */
public interface Seekable {

    /**
     * Moves the read position to offset, counted from the start of the original (decrypted) data.
     */
    void seek(long offset) throws IOException;
}
