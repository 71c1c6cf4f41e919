package com.welvelix.common.security.local.model;

import org.json.JSONObject;

/**
 * What every tail version holds. FileTailReader returns a TailInfoV0 or TailInfoV1 according to
 * the version byte.
 */
public abstract class BaseTailInfo {
    public byte encryptType;
    public byte encryptVersion;
    /**
     * Null when the file has no metadata or it was not asked for.
     */
    public JSONObject metaData;
    /**
     * Length of the original file, tail excluded.
     */
    public long fileLength;
}
