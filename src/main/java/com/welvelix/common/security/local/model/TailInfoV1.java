package com.welvelix.common.security.local.model;

/**
 * Tail of version 1, which also keeps the encrypted header of the file.
 */
public class TailInfoV1 extends BaseTailInfo {
    /**
     * The file key that encrypts the header kept in the tail.
     */
    public byte[] byteKey;
    /**
     * True when the whole file is encrypted, not only its header.
     */
    public boolean fullEncrypt;
    /**
     * Length of the header, the part the cover picture replaces.
     */
    public long jpgFileLength;
}
