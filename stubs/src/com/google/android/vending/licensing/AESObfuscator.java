// Stand-in for Google Play Licensing (LVL) AESObfuscator (com.google.android.vending.licensing), which no registry serves.
package com.google.android.vending.licensing;

/**
 * Would hide the cached licence answers on disk; here no answer is cached.
 */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
