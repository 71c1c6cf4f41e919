/*
 * Persists the tracking state in one private SharedPreferences file: the device id, the first-init
 * time, the last engagement time, the first-open flag and the serialized event cache. Each public
 * getter or setter delegates to one of three overloads of getValue/setValue, chosen by the type of
 * the default or value, so a key must always be read with the same type it was written with. Every
 * call re-fetches the preferences file, so no state is held in this class.
 */
package com.welvelix.common.track.handler;

import android.content.Context;
import android.content.SharedPreferences;

public class DcAnalysisConfigHost {
    /**
     * Name of the preferences file shared by every key below; renaming it makes all stored values
     * read back as their defaults.
     */
    private static final String FILE_NAME = "dc_analysis";

    private static final String KEY_LAST_USER_ENGAGEMENT_TIME = "last_user_engagement_time";
    private static final String KEY_FIRST_INIT_TIME = "first_open_time";
    private static final String KEY_DCID = "dcid";
    private static final String KEY_HAS_SENT_FIRST_OPEN_EVENT = "has_sent_first_open_event";
    private static final String KEY_LOCAL_CACHE_EVENTS = "local_cache_events";

    /**
     * Returns 0 when nothing has been stored; DcAnalysisManager treats any value <= 0 as unset.
     */
    public static long getFirstInitTime(Context context) {
        return getValue(context, KEY_FIRST_INIT_TIME, 0L);
    }

    public static void setFirstInitTime(Context context, long time) {
        setValue(context, KEY_FIRST_INIT_TIME, time);
    }

    public static long getLastSentUserEngagementTime(Context context) {
        return getValue(context, KEY_LAST_USER_ENGAGEMENT_TIME, 0L);
    }

    public static void setLastSentUserEngagementTime(Context context, long time) {
        setValue(context, KEY_LAST_USER_ENGAGEMENT_TIME, time);
    }

    /**
     * Null when no id has been saved yet; DcAnalysisManager generates and stores one in that case.
     */
    public static String getDCID(Context context) {
        return getValue(context, KEY_DCID, null);
    }

    public static void setDCID(Context context, String dcid) {
        setValue(context, KEY_DCID, dcid);
    }

    public static boolean hasSentFirstOpenEvent(Context context) {
        return getValue(context, KEY_HAS_SENT_FIRST_OPEN_EVENT, false);
    }

    public static void setHasSentFirstOpenEvent(Context context, boolean hasSent) {
        setValue(context, KEY_HAS_SENT_FIRST_OPEN_EVENT, hasSent);
    }

    /**
     * Holds the whole cache as one string, null if never written; DcAnalysisEventApi posts it
     * as-is as the JSON request body.
     */
    public static String getLocalCacheEvents(Context context) {
        return getValue(context, KEY_LOCAL_CACHE_EVENTS, null);
    }

    public static void setLocalCacheEvents(Context context, String events) {
        setValue(context, KEY_LOCAL_CACHE_EVENTS, events);
    }

    private static long getValue(Context context, String key, long def) {
        // The null check below falls back to the caller's default rather than failing.
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return def;
        }

        return preferences.getLong(key, def);
    }

    private static boolean setValue(Context context, String key, long value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        if (editor == null) {
            return false;
        }
        editor.putLong(key, value);
        // commit() writes synchronously and reports whether the write succeeded, so every setter
        // blocks the calling thread until the file is written.
        return editor.commit();
    }

    private static String getValue(Context context, String key, String def) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return def;
        }
        return preferences.getString(key, def);
    }

    private static boolean setValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        if (editor == null) {
            return false;
        }
        editor.putString(key, value);
        return editor.commit();
    }

    public static boolean getValue(Context context, String key, boolean def) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return def;
        }
        return preferences.getBoolean(key, def);
    }

    public static boolean setValue(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = createPreferenceEditor(context);
        if (editor == null) {
            return false;
        }
        editor.putBoolean(key, value);
        return editor.commit();
    }


    /**
     * Shared by all three setters; returns null only when no preferences object is obtained, which
     * each setter reports as false.
     */
    private static SharedPreferences.Editor createPreferenceEditor(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return null;
        }

        return preferences.edit();
    }

}
