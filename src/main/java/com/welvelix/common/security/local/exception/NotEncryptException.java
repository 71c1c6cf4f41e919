/*
 * IOException reporting that a file is not encrypted, with its path in the message.
 */
package com.welvelix.common.security.local.exception;

import java.io.IOException;

public class NotEncryptException extends IOException {

    public NotEncryptException(String path) {
        super("File is not encrypted. Path:" + path);
    }
}
