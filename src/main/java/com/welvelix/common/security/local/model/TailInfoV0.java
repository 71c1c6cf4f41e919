package com.welvelix.common.security.local.model;

/**
 * Tail of version 0: original file length, metadata, encryption type and version.
 */
public class TailInfoV0 extends BaseTailInfo {
}
