/*
 * IOException reporting that a file is already encrypted, with its path in the message.
 */
package com.welvelix.common.security.local.exception;

import java.io.IOException;

public class AlreadyEncryptException extends IOException {

    public AlreadyEncryptException(String path) {
        super("File is already encrypted. Path:" + path);
    }
}
