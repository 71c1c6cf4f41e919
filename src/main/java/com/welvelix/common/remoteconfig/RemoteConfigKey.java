/*
 * Holds the parts of a remote config key: either one full key string or a prefix, segments and
 * postfixes. Callers fill it through the constructors or setters, and the stored parts are
 * returned as they are. toString prints only the parts that are set.
 */
package com.welvelix.common.remoteconfig;

import android.text.TextUtils;

/**
 * Structured key of a remote config item.
 *
 * A key is either given directly as a full key string, or as a prefix, segments and postfixes,
 * from which candidate key strings are built by joining the parts with {@link #SEGMENT_SPLITTER}.
 */
public class RemoteConfigKey {

    /**
     * Also used when joining a prefix and a single segment in the two-argument constructor, so
     * "ads" and "main" become "ads_main".
     */
    public static final String SEGMENT_SPLITTER = "_";

    private String mKey;
    private String mPrefix;
    private String[] mSegments;
    private String[] mPostfixes;

    public RemoteConfigKey(String key) {
        this.setKey(key);
    }

    /**
     * Joins the parts straight into the full key, so prefix, segments and postfixes stay null for
     * this form.
     */
    public RemoteConfigKey(String prefix, String segment) {
        this.setKey(prefix + SEGMENT_SPLITTER + segment);
    }

    public RemoteConfigKey(String prefix, String segment, String postfix) {
        this(prefix, new String[]{segment}, postfix);
    }

    public RemoteConfigKey(String prefix, String[] segments) {
        this.setPrefix(prefix);
        this.setSegments(segments);
    }

    /**
     * The arrays are assigned by reference, so the copy and the source share the same segment and
     * postfix arrays, and changing an element in one shows in the other.
     */
    public RemoteConfigKey(RemoteConfigKey remoteConfigKey) {
        this.setKey(remoteConfigKey.getKey());
        this.setPrefix(remoteConfigKey.getPrefix());
        this.setSegments(remoteConfigKey.getSegments());
        this.setPostfixes(remoteConfigKey.getPostfixes());
    }

    /**
     * The single postfix is wrapped in a one-element array, and a null postfix becomes an array
     * holding null.
     */
    public RemoteConfigKey(String prefix, String[] segments, String postfix) {
        this.setPrefix(prefix);
        this.setSegments(segments);
        this.setPostfixes(new String[]{postfix});
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public String[] getSegments() {
        return mSegments;
    }

    public void setSegments(String[] segments) {
        mSegments = segments;
    }

    public String[] getPostfixes() {
        return mPostfixes;
    }

    public void setPostfixes(String[] postfixes) {
        mPostfixes = postfixes;
    }

    /**
     * Appends parts in the order key, prefix, postfixes, segments, skipping null fields and empty
     * arrays, e.g. "[Prefix: p][Postfix: x][Segments: a,b]".
     */
    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();

        if (mKey != null) {
            strBuilder.append("[Key: ");
            strBuilder.append(mKey);
            strBuilder.append("]");
        }

        if (mPrefix != null) {
            strBuilder.append("[Prefix: ");
            strBuilder.append(mPrefix);
            strBuilder.append("]");
        }

        if (mPostfixes != null && mPostfixes.length > 0) {
            strBuilder.append("[Postfix: ");
            strBuilder.append(TextUtils.join(",", mPostfixes));
            strBuilder.append("]");
        }

        if (mSegments != null && mSegments.length > 0) {
            strBuilder.append("[Segments: ");
            strBuilder.append(TextUtils.join(",", mSegments));
            strBuilder.append("]");
        }

        return strBuilder.toString();
    }
}
