package com.welvelix.common.remoteconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Each remoteConfigKey can correspond to lots of remoteConfig value items. This class can find the proper remoteConfig value item according to the fields of RemoteConfigKey and RemoteConfigKeyParserCallback */
public class RemoteConfigKeyFinder {

    private RemoteConfigKeyParserCallback mCallback;

    public RemoteConfigKeyFinder(RemoteConfigKeyParserCallback callback) {
        mCallback = callback;
    }

    public RemoteConfigKeyFinder() {
    }

    public void setCallback(RemoteConfigKeyParserCallback callback) {
        mCallback = callback;
    }

    public String findProperKeyStr(RemoteConfigKey remoteConfigKey, boolean mustBeInteger) {
        return findProperKeyStr(remoteConfigKey, mCallback, mustBeInteger, false);
    }

    /**
     * A non-empty full key is returned without asking the callback. Otherwise returns the first
     * candidate the callback reports as existing, or null if none does, if no segments remain, or
     * if there is no callback.
     */
    public static String findProperKeyStr(RemoteConfigKey remoteConfigKey, RemoteConfigKeyParserCallback callback, boolean mustBeInteger, boolean isPostfixMustExisted) {
        if (callback == null) {
            return null;
        }

        String processKey = remoteConfigKey.getKey();
        if (!TextUtils.isEmpty(processKey)) {
             return processKey;
        }

        // Empty segments are dropped first, so {"a", "", "c"} builds candidates from "a" and "c"
        // only.
        String[] segments = removeEmptySegments(remoteConfigKey.getSegments());
        if (segments == null || segments.length <= 0) {
            return null;
        }

        // Drop the segments from the rightmost one, one at a time, and try the candidate keys in order.
        // For example: the remoteConfigKey is:  {prefix: "prefix",  segments: {"a", "b", "c"},  postfix: "postfix"}
        // then the candidates are: {prefix_a_b_c_postfix, prefix_a_b_c, prefix_a_b_postfix, prefix_a_b, prefix_a_postfix, prefix_a}
        String prefixStr = remoteConfigKey.getPrefix();
        String[] postfixes = remoteConfigKey.getPostfixes();
        for (int i = segments.length; i >= 0; i--) {
            String subSegmentStr = "";
            for (int j = 0; j < i; j++) {
                if (!TextUtils.isEmpty(segments[j])) {
                    if (!TextUtils.isEmpty(subSegmentStr)) {
                        subSegmentStr = subSegmentStr + RemoteConfigKey.SEGMENT_SPLITTER;
                    }
                    subSegmentStr = subSegmentStr + segments[j];
                }
            }

            if (TextUtils.isEmpty(subSegmentStr)) { // no segment left
                return null;
            }

            if (!TextUtils.isEmpty(prefixStr)) {
                subSegmentStr = prefixStr + RemoteConfigKey.SEGMENT_SPLITTER + subSegmentStr;
            }

            // For each segment length, every postfixed candidate is tried, in array order, before
            // the candidate without a postfix.
            if (postfixes != null && postfixes.length > 0) {

                for (String postfix : postfixes) {
                    String postfixWithSubSegmentStr = subSegmentStr + RemoteConfigKey.SEGMENT_SPLITTER + postfix;
                    if (callback.doesKeyExist(postfixWithSubSegmentStr, mustBeInteger)) {
                        return postfixWithSubSegmentStr;
                    }
                }

                // This runs on the first pass, so only the full segment list with each postfix is
                // ever tried. With no postfixes this flag has no effect.
                if (isPostfixMustExisted) {
                    return null;
                }

            }

            // break the loop when the subSegmentStr is included in the remote value list.
            if (callback.doesKeyExist(subSegmentStr, mustBeInteger)) {
                return subSegmentStr;
            }
        }

        return null;
    }

    /**
     * Returns null when nothing non-empty is left. A single non-empty segment returns the same
     * array; otherwise a new array is built.
     */
    private static String[] removeEmptySegments(String[] segments) {
        if (segments == null || segments.length <= 0) {
            return null;
        }

        if (segments.length == 1) {
            if (TextUtils.isEmpty(segments[0])) {
                return null;
            } else {
                return segments;
            }
        }

        List<String> segmentsList = new ArrayList<>();
        for (String segment : segments) {
            if (!TextUtils.isEmpty(segment)) {
                segmentsList.add(segment);
            }
        }

        return segmentsList.toArray(new String[0]);
    }


    public interface RemoteConfigKeyParserCallback {
        boolean doesKeyExist(String key, boolean mustBeInteger);
    }
}
