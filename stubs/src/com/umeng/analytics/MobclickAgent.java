// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics): keeps every report in files/umeng_events.log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Nothing is sent to Umeng. Every report is appended as one line of JSON to
 * {@code umeng_events.log} in the app's files dir (Context.getFilesDir()), in the order the calls
 * come:
 * <pre>
 * {"type":"event","name":"&lt;event id&gt;","params":{"&lt;key&gt;":"&lt;value&gt;",...}}   onEvent (params {} when none)
 * {"type":"page_start","name":"&lt;page name&gt;"}                           onPageStart
 * {"type":"page_end","name":"&lt;page name&gt;"}                             onPageEnd
 * {"type":"resume","name":"&lt;activity class name&gt;"}                     onResume
 * {"type":"pause","name":"&lt;activity class name&gt;"}                      onPause
 * {"type":"error","name":"&lt;throwable class name&gt;","message":"&lt;message&gt;"}  reportError
 * </pre>
 * onPageStart and onPageEnd have no context; they write to the file of the last context seen by the
 * other calls, and are dropped when there was none yet.
 */
public class MobclickAgent {

    private static final String EVENTS_FILE_NAME = "umeng_events.log";

    private static final String TAG = "MobclickAgent";

    private static Context sAppContext;

    public enum PageMode {
        AUTO
    }

    /**
     * Pages are kept as onPageStart reports them, whatever the mode.
     */
    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onResume(Context context) {
        write(context, line("resume", context.getClass().getName()));
    }

    public static void onPause(Context context) {
        write(context, line("pause", context.getClass().getName()));
    }

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        JSONObject line = line("event", eventId);
        try {
            line.put("params", params == null ? new JSONObject() : new JSONObject(params));
        } catch (JSONException e) {
            Log.w(TAG, "Cannot keep the params of " + eventId, e);
        }
        write(context, line);
    }

    public static void onPageStart(String pageName) {
        write(null, line("page_start", pageName));
    }

    public static void onPageEnd(String pageName) {
        write(null, line("page_end", pageName));
    }

    public static void reportError(Context context, Throwable error) {
        JSONObject line = line("error", error.getClass().getName());
        try {
            line.put("message", error.getMessage());
        } catch (JSONException e) {
            Log.w(TAG, "Cannot keep the error message", e);
        }
        write(context, line);
    }

    private static JSONObject line(String type, String name) {
        JSONObject line = new JSONObject();
        try {
            line.put("type", type);
            line.put("name", name);
        } catch (JSONException e) {
            Log.w(TAG, "Cannot keep " + type + " " + name, e);
        }
        return line;
    }

    /**
     * A null context means the last one seen.
     */
    private static synchronized void write(Context context, JSONObject line) {
        if (context != null) {
            sAppContext = context.getApplicationContext();
        }
        if (sAppContext == null) {
            Log.w(TAG, "No context yet, dropped: " + line);
            return;
        }
        File file = new File(sAppContext.getFilesDir(), EVENTS_FILE_NAME);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line.toString());
            writer.write('\n');
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
        }
    }
}
