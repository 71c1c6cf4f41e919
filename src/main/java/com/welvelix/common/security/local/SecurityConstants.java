package com.welvelix.common.security.local;

import com.welvelix.common.util.ByteArrayUtils;

/**
 * Markers of the tail that an encrypted file carries: the begin flag is written before the tail,
 * the end flag is the last bytes of the file.
 */
public final class SecurityConstants {

    public static final byte[] ENCRYPT_FLAG_BEGIN = ByteArrayUtils.stringToByte(">>tyfs>>");
    public static final byte[] ENCRYPT_FLAG_END = ByteArrayUtils.stringToByte("<<tyfs<<");

    private SecurityConstants() {
    }
}
