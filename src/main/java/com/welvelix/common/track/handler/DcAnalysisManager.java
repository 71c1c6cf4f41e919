/*
 * Lazily creates and persists two device-level values through DcAnalysisConfigHost: a random UUID
 * device id and the first-init timestamp. Each getter generates and stores its value on the first
 * call, then returns the stored value on every later call.
 */
package com.welvelix.common.track.handler;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class DcAnalysisManager {

    public static String getDCID(Context context) {
        String dcid = DcAnalysisConfigHost.getDCID(context);
        // An empty string counts as missing and is replaced with a new UUID.
        if (TextUtils.isEmpty(dcid)) {
            dcid = UUID.randomUUID().toString();
            DcAnalysisConfigHost.setDCID(context, dcid);
        }
        return dcid;
    }

    public static long getFirstInitTime(Context context) {
        long time = DcAnalysisConfigHost.getFirstInitTime(context);
        // The stored default 0 means unset; the current time is saved once and returned unchanged
        // afterwards.
        if (time <= 0) {
            time = System.currentTimeMillis();
            DcAnalysisConfigHost.setFirstInitTime(context, time);
        }
        return time;
    }
}
