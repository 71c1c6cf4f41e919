package com.welvelix.common.security.local;

import org.json.JSONObject;

/**
 * The tail of an encrypted file as FileTailWorker reads and writes it.
 */
class TailInfo {
    public byte encryptType;
    public byte encryptVersion;
    public JSONObject metaData;
    /**
     * The file key that encrypts the header kept in the tail.
     */
    public byte[] byteKey;
    public boolean fullEncrypt;
    /**
     * Length of the original file, tail excluded.
     */
    public long fileLength;
    /**
     * Length of the header, the part the cover picture replaces.
     */
    public long jpgFileLength;
}
