/*
 * IOException reporting that an encrypted file is in an invalid state, with the caller's message.
 */
package com.welvelix.common.security.local.exception;

import java.io.IOException;

public class IllegalEncryptFileStateException extends IOException {

    public IllegalEncryptFileStateException(String message) {
        super(message);
    }
}
